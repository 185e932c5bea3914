package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.util.MboSetIterator;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Listens on events related to changes in security and then updates user records
 * appropriately.
 * 
 */
public class SecurityChangeListener implements EventListener {

	/**
	 * Performs actions specific to the event. In this case, nothing happens.
	 * 
	 * @param em
	 */
	public void eventAction(EventMessage em) {
	}

	/**
	 * Determines if this class wants to trigger a function. Either a delete on
	 * MAXUSER, or any event on GROUPUSER, APPLICATIONAUTH or ISNOTIFYASSOCAPP
	 * will trigger.
	 * 
	 * @param em
	 * @throws MXException
	 * @returns true if an operation occurred that may require a revalidation of
	 *          notification records. Otherwise, false.
	 */
	public boolean eventValidate(EventMessage em) throws MXException {
		MboRemote obj = (MboRemote) em.getEventObject();
		// A null event name becomes empty so that endsWith returns false instead of failing.
		// Lowercasing lets ".delete" match in any case.
		String eventName = em.getEventName() == null ? "" : em.getEventName()
				.trim().toLowerCase();
		try {
			// MAXUSER counts only on delete, while the other three objects count on any event.
			// This test must stay in step with the branches in postCommitEventAction.
			return (obj.isBasedOn("MAXUSER") && eventName.endsWith(".delete"))
					|| obj.isBasedOn("GROUPUSER")
					|| obj.isBasedOn("APPLICATIONAUTH")
					|| obj.isBasedOn("ISNOTIFYASSOCAPP");
		} catch (RemoteException e) {
			NotifyConstants.INFORMER_LOGGER.error(e);
			throw new MXApplicationException("system", "remoteexception", e);
		}
	}

	/**
	 * Performs handling of various events.
	 * 
	 * @param em
	 * @throws MXException
	 */
	public void postCommitEventAction(EventMessage em) throws MXException {
		MboRemote obj = (MboRemote) em.getEventObject();
		String eventName = em.getEventName() == null ? "" : em.getEventName()
				.trim().toLowerCase();
		try {
			// The branch order matches eventValidate. A MAXUSER event that is not a delete matches
			// none of the branches and does nothing.
			if (obj.isBasedOn("MAXUSER") && eventName.endsWith(".delete")) {
				handleMaxUser(obj);
			} else if (obj.isBasedOn("GROUPUSER")) {
				handleGroupUser(obj);
			} else if (obj.isBasedOn("APPLICATIONAUTH")) {
				handleApplicationAuth(obj);
			} else if (obj.isBasedOn("ISNOTIFYASSOCAPP")) {
				handleNotifyAssocApp(obj);
			}
		} catch (RemoteException e) {
			NotifyConstants.INFORMER_LOGGER.error(e);
			throw new MXApplicationException("system", "remoteexception", e);
		}
	}

	/**
	 * Processes a NotifyUser set and updates the accessibility.
	 * 
	 * @param notifyUserSet
	 *            Notify User set containing the users that should be
	 *            revalidated.
	 * @throws MXException
	 * @throws RemoteException
	 */
	private void processNotifyUserSet(MboSetRemote notifyUserSet)
			throws MXException, RemoteException {

		// Each notify user is checked again against the apps of its first NOTIFY profile. DISABLED
		// is true when no READ, INSERT or SAVE grant remains.
		for (MboRemote user = notifyUserSet.moveFirst(); user != null; user = notifyUserSet
				.moveNext()) {
			// Get the list of apps
			List<String> apps = getApplicationsForProfile(user.getMboSet(
					"NOTIFY").getMbo(0));

			// Determine if any permissions are inadequate. If so, disable.
			user.setValue("DISABLED",
					(!hasSufficientAccess(user.getString("USERID"), apps)),
					1L);

			// Perform license check
			boolean licenseBroken = false;
			// Only a user who has just changed from disabled to enabled is checked against the
			// license. If that check fails, the user stays disabled even though its access is
			// sufficient.
			if (user.isModified("DISABLED") && !user.getBoolean("DISABLED")) {
				licenseBroken = !NotifyUserSet.Companion
						.checkLicenseForUserCount(notifyUserSet, 0);
				if (licenseBroken) {
					user.setValue("DISABLED", true);
				}
			}

			// Must run after the license check, so that a user disabled again there is not marked
			// for refresh.
			refreshUser((NotifyUserRemote) user);
		}
	}

	public void preSaveEventAction(EventMessage em) {
	}

	/**
	 * Marks only users whose DISABLED value was changed to false during this pass.
	 */
	private void refreshUser(NotifyUserRemote notifyUser)
			throws RemoteException, MXException {
		if (notifyUser.isModified("DISABLED")
				&& !notifyUser.getBoolean("DISABLED")) {
			notifyUser.markForRefresh();
		}
	}

	/**
	 * A deleted Maximo user loses all its notify user records. The set runs as the system user and
	 * is closed even when the delete or save throws.
	 */
	private void handleMaxUser(MboRemote obj) throws RemoteException,
			MXException {
		MboSetRemote notifyUserSet = MXServer.getMXServer().getMboSet(
				"ISNOTIFYUSER", MXServer.getMXServer().getSystemUserInfo());
		try {
			SqlFormat sqlf = new SqlFormat("userid = :1");
			sqlf.setObject(1, "ISNOTIFYUSER", "USERID",
					obj.getString("USERID"));
			notifyUserSet.setWhere(sqlf.format());
			notifyUserSet.deleteAll();
			notifyUserSet.save();
		} finally {
			NotifyUtil.closeAndCleanup(notifyUserSet);
		}
	}

	/**
	 * A change in group membership causes the notify user records of that one user to be checked
	 * again.
	 */
	private void handleGroupUser(MboRemote obj) throws RemoteException,
			MXException {
		MboSetRemote notifyUserSet = MXServer.getMXServer().getMboSet(
				"ISNOTIFYUSER", MXServer.getMXServer().getSystemUserInfo());
		try {
			SqlFormat sqlf = new SqlFormat("userid = :1");
			sqlf.setObject(1, "GROUPUSER", "USERID", obj.getString("USERID"));
			notifyUserSet.setWhere(sqlf.format());
			processNotifyUserSet(notifyUserSet);
			notifyUserSet.save();
		} finally {
			NotifyUtil.closeAndCleanup(notifyUserSet);
		}
	}

	/**
	 * A change to a group's authorization causes every notify user who belongs to that group to be
	 * checked again.
	 */
	private void handleApplicationAuth(MboRemote obj) throws RemoteException,
			MXException {
		MboSetRemote notifyUserSet = MXServer.getMXServer().getMboSet(
				"ISNOTIFYUSER", MXServer.getMXServer().getSystemUserInfo());
		try {
			SqlFormat sqlf = new SqlFormat(
					"userid IN (SELECT userid FROM groupuser WHERE groupname = :1 )");
			sqlf.setObject(1, "GROUPUSER", "GROUPNAME",
					obj.getString("GROUPNAME"));
			notifyUserSet.setWhere(sqlf.format());
			processNotifyUserSet(notifyUserSet);
			notifyUserSet.save();
		} finally {
			NotifyUtil.closeAndCleanup(notifyUserSet);
		}
	}

	/**
	 * A change to a profile's associated apps causes every notify user on that profile to be
	 * checked again.
	 */
	private void handleNotifyAssocApp(MboRemote obj) throws RemoteException,
			MXException {
		MboSetRemote notifyUserSet = MXServer.getMXServer().getMboSet(
				"ISNOTIFYUSER", MXServer.getMXServer().getSystemUserInfo());
		try {
			SqlFormat sqlf = new SqlFormat("notifyid = :1");
			sqlf.setLong(1, obj.getLong("NOTIFYID"));
			notifyUserSet.setWhere(sqlf.format());
			processNotifyUserSet(notifyUserSet);
			notifyUserSet.save();
		} finally {
			NotifyUtil.closeAndCleanup(notifyUserSet);
		}
	}

	/**
	 * Verifies if a user has sufficient access to use the specified list of
	 * applications.
	 * 
	 * @param userId
	 *            Identifier of user to check authorization
	 * @param apps
	 *            List of Applications to check authorization
	 * @return True if the specified user has read, insert or save permission
	 *         on any of the specified applications or their integration
	 *         objects. Otherwise, false.
	 */
	public static boolean hasSufficientAccess(String userId, List<String> apps)
			throws MXException, RemoteException {

		// Build the in parameters necessary for proper
		// bindings. The 2 in the next line starts with
		// 2 becuase 1 is the userid bindings
		StringBuilder sb = new StringBuilder(":2");
		// Builds one placeholder per app, starting at :2. For example, three apps give ":2, :3,
		// :4". The list from getApplicationsForProfile always holds at least the profile's own
		// app.
		for (int x = 1; x < apps.size(); x++) {
			sb.append(", :").append(x + 2);
		}

		UserInfo sysUser = MXServer.getMXServer().getSystemUserInfo();

		MboSetRemote appAccessSet = MXServer.getMXServer().getMboSet(
				"APPLICATIONAUTH", sysUser);
		try {
			// Access exists when any of the user's groups grants READ, INSERT or SAVE on the app,
			// on an app whose originalapp is that app, or on a top-level integration object for
			// the app's main table. Each placeholder list appears four times, and :1 appears
			// twice.
			SqlFormat authSqlf = new SqlFormat(
					"(app IN "
							+ "  (SELECT app from maxapps WHERE app in ("
							+ sb
							+ ") OR originalapp in ("
							+ sb
							+ ")) "
							+ "AND groupname IN "
							+ "  (SELECT DISTINCT groupname from groupuser WHERE userid = :1) "
							+ "AND (optionname = 'READ' OR optionname = 'INSERT' OR optionname = 'SAVE'))"
							+ " OR "
							+ "(app IN "
							+ "  (SELECT intobjectname FROM MAXINTOBJDETAIL WHERE objectname IN "
							+ "     (SELECT maintbname FROM maxapps WHERE app in ("
							+ sb
							+ ") OR originalapp in ("
							+ sb
							+ ")) "
							+ "     AND parentobjid IS null) "
							+ "AND groupname IN "
							+ "  (SELECT DISTINCT groupname from groupuser WHERE userid = :1) "
							+ "AND (optionname = 'READ' OR optionname = 'INSERT' OR optionname = 'SAVE'))");
			authSqlf.setObject(1, "MAXUSER", "USERID", userId);
			for (int x = 0; x < apps.size(); x++) {
				// The bind index is offset by 2 so that apps.get(0) fills :2, matching the
				// placeholders built above.
				authSqlf.setObject(x + 2, "MAXAPPS", "APP", apps.get(x));
			}

			appAccessSet.setWhere(authSqlf.format());
			// Makes the set query again with the new where clause before isEmpty is checked.
			appAccessSet.reset();
			// A single matching authorization record is enough.
			return !appAccessSet.isEmpty();
		} finally {
			NotifyUtil.closeAndCleanup(appAccessSet);
		}
	}

	/**
	 * Gets the list of all applications associated with this profile
	 * 
	 * @param profile
	 *            Profile for which to list applications
	 * @return list of applications on success
	 * @throws RemoteException
	 * @throws MXException
	 */
	public static List<String> getApplicationsForProfile(MboRemote profile)
			throws RemoteException, MXException {
		List<String> rc = new ArrayList<String>();
		// The profile's own app comes first. The apps of every ASSOCAPP record follow, and
		// duplicates are kept.
		rc.add(profile.getString("APP"));
		MboRemote mr;
		// The update clause adds mr after the loop body has assigned it, so each associated app is
		// added exactly once.
		for (Iterator iterator = new MboSetIterator(profile
				.getMboSet("ASSOCAPP")).iterator(); iterator
				.hasNext(); rc.add(mr.getString("APP")))
			mr = (MboRemote) iterator.next();

		return rc;
	}
}
