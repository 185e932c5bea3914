/*
 * Treats a user as authenticated when a MAXUSER row with that user name has a status whose
 * MAXUSERSTATUS synonym maps to ACTIVE; the password is not checked.
 */
package com.vallezo.maximo.notify.security;

import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public class ActiveUserAuthenticator implements Authenticator2 {

	@Override
	public boolean authenticate(@NotNull UserInfo userInfo,
								@Nullable String password,
								@NotNull MXLogger logger)
			throws RemoteException, MXException {

		MboSetRemote userSet = null;
		try {
				userSet = MXServer.getMXServer().getMboSet("MAXUSER", MXServer.getMXServer().getSystemUserInfo());
				// Matches any status value that is a synonym of ACTIVE, so custom active statuses
				// also pass.
				SqlFormat sqlf = new SqlFormat("userid = :1 and status in (select value from synonymdomain where domainid = 'MAXUSERSTATUS' and maxvalue = 'ACTIVE')");
				sqlf.setObject(1,"MAXUSER","USERID",userInfo.getUserName());
				userSet.setWhere(sqlf.format());

				// True exactly when at least one matching user row exists.
				return !userSet.isEmpty();
		} finally {
				// The user set is closed even when the query throws.
				NotifyUtil.closeAndCleanup(userSet);
		}
	}
}
