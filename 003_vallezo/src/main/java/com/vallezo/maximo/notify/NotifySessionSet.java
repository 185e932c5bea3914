/*
 * Creates session records from a SessionInfo, one per session key. addSession looks the key up
 * first; when it is new, the row is filled from the SessionInfo plus the MAXUSER login ID, linked
 * to a device row, saved, its unique ID written back into the SessionInfo, and then a history row
 * is added before a second save. An existing key returns the stored row with a warning, and an
 * invalid SessionInfo returns null.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.security.SessionInfo;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;
import java.util.Calendar;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * psdi.mbo.MboSet extension to manage NotifySession instances.
 */
public class NotifySessionSet extends MboSet implements NotifySesssionSetRemote {
	/**
	 * Generated serial version ID.
	 */
	private static final long serialVersionUID = -8378564215031852681L;

	/**
	 * Set up the instance, as required by psdi.mbo.Mbo.
	 * 
	 * @param ms
	 *            the MXServer that is the owner of this MboSet
	 * @throws RemoteException
	 *             in case of networking issues
	 */
	public NotifySessionSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException,
			RemoteException {
		return new NotifySession(ms);
	}

	@Override
	public MboRemote addSession(SessionInfo session) throws RemoteException,
			MXException {
		// Invalid sessions return before any query is made.
		if (!session.isValid()) {
			return null;
		}

		SqlFormat sqlf = new SqlFormat("sessionkey = :1");
		sqlf.setObject(1, "ISSESSION", "SESSIONKEY", session.getSessionKey());

		this.setWhere(sqlf.format());
		this.reset();

		MboRemote mbo = null;

		if (this.isEmpty()) {
			mbo = this.add();

			mbo.setValue("SESSIONKEY", session.getSessionKey());

			MboSetRemote userSet = null;
			try {
				// When MAXUSER has the user, its LOGINID replaces the one in the SessionInfo
				// before it is copied to the row; otherwise the SessionInfo's value is kept.
				userSet = MXServer.getMXServer().getMboSet("MAXUSER",
						MXServer.getMXServer().getSystemUserInfo());
				sqlf = new SqlFormat("userid = :1");
				sqlf.setObject(1, "MAXUSER", "USERID", session.getUserId());

				userSet.setWhere(sqlf.format());

				if (!userSet.isEmpty()) {
					session.updateLoginId(userSet.getMbo(0).getString("LOGINID"));
				}
			} finally {
				NotifyUtil.closeAndCleanup(userSet);
			}

			mbo.setValue("LOGINID", session.getLoginId());
			mbo.setValue("USERID", session.getUserId());

			Calendar c = Calendar.getInstance();
			// getTimeout is read as epoch milliseconds to build the EXPIRES date.
			c.setTimeInMillis(session.getTimeout());

			mbo.setValue("EXPIRES", c.getTime());
			mbo.setValue("LASTACTIVE", MXServer.getMXServer().getDate());

			long id = ((DeviceSetRemote) mbo.getMboSet("$adddevice",
					"ISDEVICE", "")).addDevice(session);

			mbo.setValue("DEVICEID", id);
			mbo.setValue("SUPPORTSCOMPRESSION", session.supportsCompressions());

			mbo.setValue("PROFILES", session.getProfiles());
			mbo.setValue("LANGCODE", session.getLangCode());

			mbo.setValue("SUPPORTSSQLITE", session.supportsSqlite());

			this.save();

			session.setSessionRowId(mbo.getUniqueIDValue());

			((NotifySessionHistorySetRemote) mbo
					.getMboSet("ADDSESSIONHISTORY")).addSessionToHistory(session);

			this.save();
		} else {
			// The stored row is returned as it is; none of its fields, including EXPIRES, are
			// refreshed from the new SessionInfo.
			mbo = this.getMbo(0);

			NotifyConstants.INFORMER_LOGGER
					.warn(String
							.format("A new session was requested, but an ISSESSION record already exists with key '%s'. Returning that instance instead.",
									session.getSessionKey()));
		}

		return mbo;
	}
}
