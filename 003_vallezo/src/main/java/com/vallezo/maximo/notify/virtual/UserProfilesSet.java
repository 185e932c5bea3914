/*
 * Builds a non-persistent list that pairs each user with the active notification profiles they
 * belong to. setup clears the set and reads one ISNOTIFYUSER row per user in any active profile.
 * For each user it then queries the active profiles where that user's membership is not disabled,
 * and stores their NOTIFYNUM values as a comma-separated PROFILES string. Both query sets are
 * closed in finally blocks even when a query fails.
 */
package com.vallezo.maximo.notify.virtual;

import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMbo;
import psdi.mbo.NonPersistentMboSet;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

public class UserProfilesSet extends NonPersistentMboSet
{

	public UserProfilesSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet mboSet) throws MXException, RemoteException
	{
		return new NonPersistentMbo(mboSet);
	}
	
	/**
	 * create a list of users and a list of all their corresponding profiles
	 * profile values are comma delimited
	 */
	@Override
	public MboRemote setup() throws MXException, RemoteException
	{
		// Removing index 0 until none remain clears rows left by an earlier setup call, so
		// repeated calls do not pile up duplicates.
		while( getMbo(0) != null )
			remove(0);
		
		UserInfo userInfo = getUserInfo();
		
		MboSetRemote isNotifyUserSet = null;
		try
		{
			// The subquery keeps only the highest notifyuserid per userid, so a user in three
			// active profiles yields one row here, not three.
			isNotifyUserSet = MXServer.getMXServer().getMboSet("ISNOTIFYUSER", userInfo);

			// one entry per user that is in an active profile
			isNotifyUserSet.setWhere("notifyuserid in "
					+ "(select max(notifyuserid) from isnotifyuser "
					+ "where notifyid in (select notifyid from isnotify where active = 1) group by userid)");
			isNotifyUserSet.setOrderBy("USERID");
			isNotifyUserSet.reset();
			// discardable set
			isNotifyUserSet.setFlag(MboConstants.DISCARDABLE, true);
			for (MboRemote isNotifyUser = isNotifyUserSet.moveFirst(); isNotifyUser != null; isNotifyUser = isNotifyUserSet
					.moveNext())
			{
				String userID = isNotifyUser.getString("userid");

				MboSetRemote userProfileSet = null;
				try
				{
					userProfileSet = MXServer.getMXServer().getMboSet("ISNOTIFY", userInfo);

					SqlFormat sf = new SqlFormat(
							"NOTIFYID IN (SELECT NOTIFYID FROM ISNOTIFYUSER WHERE USERID = :1 and notifyid in (select notifyid from isnotify where active = 1) and disabled = 0)");
					sf.setObject(1, "ISNOTIFYUSER", "USERID", userID);
					userProfileSet.setWhere(sf.format());
					userProfileSet.setOrderBy("NOTIFYNUM");

					userProfileSet.reset();
					// discardable set
					userProfileSet.setFlag(MboConstants.DISCARDABLE, true);

					StringBuilder sb = new StringBuilder();
					for (MboRemote isNotify = userProfileSet.moveFirst(); isNotify != null; isNotify = userProfileSet.moveNext())
					{

						if (sb.length() > 0)
							sb.append(", ");
						
						sb.append(isNotify.getString("NOTIFYNUM"));
					}
					// A user whose only active-profile memberships are disabled passes the outer
					// query but builds an empty string, so no row is added for them.
					if (sb.length() != 0) // only add if they are in some profile
					{
						MboRemote mbo = this.addAtEnd();
						mbo.setValue("USERID", userID);
						mbo.setValue("PROFILES", sb.toString());
					}
				}
				finally
				{
					NotifyUtil.closeAndCleanup(userProfileSet);
				}
			}
		}
		finally
		{
			NotifyUtil.closeAndCleanup(isNotifyUserSet);
		}
		// Returns null when no user qualified, the same null the clearing loop above relies on.
		return this.getMbo(0);
	}
}
