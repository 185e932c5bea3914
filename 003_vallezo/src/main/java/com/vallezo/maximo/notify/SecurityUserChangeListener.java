package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.util.MboSetIterator;

import java.rmi.RemoteException;
import java.util.Iterator;

import psdi.app.signature.MaxUserRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXException;

/**
 * Listens on events related to changes in security and then updates user records
 * appropriately.
 * 
 */
public class SecurityUserChangeListener implements EventListener {

	/**
	 * Performs Event Action. In this case, nothing happens.
	 * 
	 * @throws MXException
	 */
	public void eventAction(EventMessage em) throws MXException {
	}

	/**
	 * Determines if this class wants to trigger a function.
	 * 
	 * @param em
	 * @throws MXException
	 * @return true
	 */
	public boolean eventValidate(EventMessage em) throws MXException {
		// Every event is accepted here. Filtering happens in postCommitEventAction.
		return true;
	}

	/**
	 * Performs handling of various events.
	 * 
	 * @param em
	 * @throws MXException
	 */
	public void postCommitEventAction(EventMessage em) throws MXException {
		// Only updates to MAXUSER records that arrive as MaxUserRemote are handled. All other
		// events are ignored.
		if (!em.getEventName().endsWith("maxuser.update")
				|| !(em.getEventObject() instanceof MaxUserRemote)) {
			return;
		}

		// A RemoteException is logged and not thrown again, so a failure here does not reach the
		// caller.
		try {
			MaxUserRemote maxUser = (MaxUserRemote) em.getEventObject();
			clearSessions(maxUser);
			refreshUser(maxUser);
		} catch (RemoteException e) {
			NotifyConstants.INFORMER_LOGGER.error(e);
			return;
		}
	}

	public void preSaveEventAction(EventMessage em) throws MXException {
	}

	/**
	 * Removes sessions for users if the password is updated or the status is
	 * changed to a non-active one.
	 * 
	 * @param maxUser
	 * @throws MXException
	 * @throws RemoteException
	 */
	private void clearSessions(MaxUserRemote maxUser) throws MXException,
			RemoteException {
		// Sessions are deleted when the password changes, or when the status changes to anything
		// other than active.
		if (maxUser.isModified("PASSWORD")
				|| (maxUser.isModified("STATUS") && !verifyUserStatus(maxUser))) {
			MboSetRemote sessionSet = null;
			try {
				SqlFormat sqlf = new SqlFormat("userid = :1");
				sqlf.setObject(1, "ISSESSION", "USERID",
						maxUser.getString("USERID"));
				sessionSet = MXServer.getMXServer().getMboSet("ISSESSION",
						MXServer.getMXServer().getSystemUserInfo());
				sessionSet.setWhere(sqlf.format());
				sessionSet.deleteAll();
				sessionSet.save();
			} finally {
				NotifyUtil.closeAndCleanup(sessionSet);
			}
		}
	}

	/**
	 * Refreshes records for users if the status is updated.
	 * 
	 * @param maxUser
	 * @throws MXException
	 * @throws RemoteException
	 */
	private void refreshUser(MaxUserRemote maxUser) throws MXException,
			RemoteException {
		if (maxUser.isModified("STATUS")) {
			MboSetRemote notifyUsers = null;
			try {
				SqlFormat sf = new SqlFormat("userid = :1");
				sf.setObject(1, "ISNOTIFYUSER", "USERID",
						maxUser.getString("USERID"));
				notifyUsers = MXServer.getMXServer().getMboSet("ISNOTIFYUSER",
						MXServer.getMXServer().getSystemUserInfo());
				notifyUsers.setWhere(sf.format());
				for (Iterator iterator = new MboSetIterator(notifyUsers)
						.iterator(); iterator.hasNext();) {
					NotifyUserRemote user = (NotifyUserRemote) iterator.next();
					// DISABLED follows the internal status, so any status that maps to ACTIVE
					// enables the user.
					user.setValue("DISABLED",
							!"ACTIVE".contentEquals(maxUser.getInternalStatus()),
							1L);

					// A user who has just been enabled is disabled again if the license check
					// fails.
					if (user.isModified("DISABLED")
							&& !user.getBoolean("DISABLED")) {
						boolean licenseBroken = !NotifyUserSet.Companion
								.checkLicenseForUserCount(notifyUsers, 0);
						if (licenseBroken) {
							user.setValue("DISABLED", true);
						}
					}

					// Refresh only users who are still enabled after the license check.
					if (!user.getBoolean("DISABLED")
							&& "ACTIVE".contentEquals(maxUser
									.getInternalStatus())) {
						user.markForRefresh();
					}
				}
				notifyUsers.save();
			} finally {
				NotifyUtil.closeAndCleanup(notifyUsers);
			}
		}
	}

	/**
	 * Verifies the status of the specified user
	 * 
	 * @param maxUser
	 * @return True if the user is active, and false otherwise
	 * @throws RemoteException
	 * @throws MXException
	 */
	public static boolean verifyUserStatus(MaxUserRemote maxUser)
			throws RemoteException, MXException {
		// Uses the internal status, so synonym values of ACTIVE also pass.
		return "ACTIVE".contentEquals(maxUser.getInternalStatus());
	}
}
