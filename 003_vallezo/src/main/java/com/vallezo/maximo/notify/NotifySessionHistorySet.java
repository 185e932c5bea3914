/*
 * Stores one audit row per session key, filled in from a SessionInfo: user and login IDs, a device
 * row obtained through DeviceSetRemote.addDevice, profiles, the current time in ACTIVE, and the
 * server's node and host names. NotifySessionSet.addSession calls addSessionToHistory after it has
 * saved the new session, and a key that already has a history row is left untouched.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.security.SessionInfo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * psdi.mbo.MboSet extension to manage and cleanup NotifySessionHistory
 */
public class NotifySessionHistorySet extends MboSet implements
		NotifySessionHistorySetRemote {
	/**
	 * Generated serial version ID.
	 */
	private static final long serialVersionUID = -8046891696272339266L;

	/**
	 * Set up the instance, as required by psdi.mbo.Mbo.
	 * 
	 * @param ms
	 *            the MXServer that is the owner of this MboSet
	 * @throws RemoteException
	 *             in case of networking issues
	 */
	public NotifySessionHistorySet(MboServerInterface ms)
			throws RemoteException {
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException,
			RemoteException {
		return new NotifySessionHistory(ms);
	}

	public void clearHistoryFrom(Date date) throws RemoteException, MXException {
	}

	@Override
	public void addSessionToHistory(SessionInfo session)
			throws RemoteException, MXException {
		// The set is narrowed to this key and requeried, so isEmpty reflects rows already in the
		// database.
		SqlFormat sqlf = new SqlFormat("sessionkey = :1");
		sqlf.setObject(1, "ISSESSIONHISTORY", "SESSIONKEY",
				session.getSessionKey());

		this.setWhere(sqlf.format());
		this.reset();

		if (this.isEmpty()) {
			MboRemote history = this.add();

			history.setValue("SESSIONKEY", session.getSessionKey());
			history.setValue("USERID", session.getUserId());
			history.setValue("LOGINID", session.getLoginId());
			history.setValue("ACTIVE", new Date());

			long id = ((DeviceSetRemote) history.getMboSet("$adddevice",
					"ISDEVICE", "")).addDevice(session);

			history.setValue("DEVICEID", id);
			history.setValue("PROFILES", session.getProfiles());
			history.setValue("NODE", MXServer.getMXServer().getName());

			history.setValue("HOSTNAME",
					MXServer.getMXServer().getRegistryHostName());

			// The set saves itself here, so the history row is written without waiting for the
			// caller's save.
			this.save();
		}
	}
}
