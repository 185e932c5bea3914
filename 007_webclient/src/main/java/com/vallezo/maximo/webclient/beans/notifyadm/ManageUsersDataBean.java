/*
 * Backs a table of notify users with these actions: refresh a user's notifications, e-mail an app
 * download link, delete users, and bulk-add the members of Maximo groups. The selection-based
 * actions walk the whole set and act on the rows whose isSelected is true. copyMaximoGroups clears
 * the filter so addUser can check every existing user, adds the members of each selected group,
 * saves the application and restores the table in a finally block.
 */
package com.vallezo.maximo.webclient.beans.notifyadm;

import com.vallezo.maximo.notify.NotifyUserRemote;
import com.vallezo.maximo.notify.UserNotificationRefresh;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;

public class ManageUsersDataBean extends DataBean {
	public int refreshuser() throws MXException, RemoteException {
		UserInfo userInfo = getMboSet().getUserInfo();
		if (userInfo.isInteractive()) {
			int userInput = MXApplicationYesNoCancelException.getUserInput("informer.refreshuser()", //$NON-NLS-1$
					MXServer.getMXServer(), userInfo);
			switch (userInput) {
			case MXApplicationYesNoCancelException.NULL:
				throw new MXApplicationYesNoCancelException("informer.refreshuser()", "informer", //$NON-NLS-1$ //$NON-NLS-2$
						"confirmUserRefresh"); //$NON-NLS-1$
			case MXApplicationYesNoCancelException.CANCEL:
				return 1;
			case MXApplicationYesNoCancelException.NO:
				return 1;
			default:
				break;
			}
		}
		// Only notify user records start a refresh. start() is called and the method goes on
		// without waiting, so reloadTable may show the state from before the refresh.
		if (getMbo() != null && getMbo() instanceof NotifyUserRemote) {
			new UserNotificationRefresh(getMbo().getUniqueIDValue()).start();
		}

		reloadTable();

		return 1;
	}

	public int sendapplink() throws MXException, RemoteException {
		MboSetRemote set = getMboSet();
		// The URL comes from informer.system.deploy.url, or from the request context URL plus
		// /notifyexport/appdeploy/ when that property is blank. A trailing slash is then added if
		// missing, so ".../deploy" becomes ".../deploy/".
		String url = MXServer.getMXServer().getProperty("informer.system.deploy.url"); //$NON-NLS-1$
		if (url == null || url.trim().length() == 0)
			url = clientSession.getMaximoRequestContextURL() + "/notifyexport/appdeploy/"; //$NON-NLS-1$
		if (!url.endsWith("/")) //$NON-NLS-1$
			url += "/"; //$NON-NLS-1$

		// An empty set shows no message at all.
		if (set != null && !set.isEmpty()) {
			if (this.getSelection().size() > 0) {
				ArrayList<String> missingEmails = new ArrayList<String>();
				for (MboRemote mbo = set.moveFirst(); mbo != null; mbo = set.moveNext()) {
					if (mbo.isSelected()) {
						try {
							((NotifyUserRemote) mbo).sendAppLink(url);
						} catch (MXException e) {
							// Only the informer/userNoemail error is collected. Any other error
							// ends the loop, and links already sent to earlier users stay sent.
							if ("informer".equals(e.getErrorGroup()) && "userNoemail".equals(e.getErrorKey())) //$NON-NLS-1$ //$NON-NLS-2$
							{
								// remember users without an e-mail address
								missingEmails.add(mbo.getString("MAXUSER.USERID")); //$NON-NLS-1$
							} else {
								throw e;
							}
						}
					}
				}
				if (missingEmails.isEmpty())
					creatingEvent.getWebClientSession().showMessageBox(creatingEvent, "informer", "appLinkSent", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				else {
					// Joins the user ids with ", ", so [U1, U2] becomes "U1, U2".
					StringBuffer userList = new StringBuffer();
					for (String user : missingEmails) {
						if (userList.length() == 0)
							userList.append(user);
						else
							userList.append(", ").append(user); //$NON-NLS-1$
					}
					String[] args = { userList.toString() };
					creatingEvent.getWebClientSession().showMessageBox(creatingEvent, "informer", "appLinkNotSent", //$NON-NLS-1$ //$NON-NLS-2$
							args);
				}
			} else {
				creatingEvent.getWebClientSession().showMessageBox(creatingEvent, "informer", //$NON-NLS-1$
						"noUserSelectedforLink", null); //$NON-NLS-1$
			}
		}
		return 1;
	}

	/**
	 * Marks each selected user for deletion, then saves the application bean so the deletions are
	 * committed at once.
	 */
	public int deleteusers() throws MXException, RemoteException {
		MboSetRemote set = getMboSet();
		if (set != null && !set.isEmpty()) {
			if (this.getSelection().size() > 0) {
				// delete each selected user
				for (MboRemote mbo = set.moveFirst(); mbo != null; mbo = set.moveNext()) {
					if (mbo.isSelected()) {
						try {
							((NotifyUserRemote) mbo).delete();
						} catch (MXException e) {
							throw e;
						}
					}
				}
				((AppBean) clientSession.getCurrentApp().getAppBean()).save();
			} else {
				creatingEvent.getWebClientSession().showMessageBox(creatingEvent, "informer", //$NON-NLS-1$
						"noUserSelectedforDelete", null); //$NON-NLS-1$
			}
		}
		return 1;
	}

	/**
	 * Adds the users of the selected Maximo groups as notify users and saves the application.
	 * 
	 * @param groupSet
	 * @throws MXException
	 * @throws RemoteException
	 */
	@SuppressWarnings("unchecked")
	public void copyMaximoGroups(MboSetRemote groupSet) throws MXException, RemoteException {

		Vector<MboRemote> groups = (Vector<MboRemote>) groupSet.getSelection();

		try {
			// Clearing the QBE and resetting the set means addUser's duplicate check scans every
			// notify user, not just the filtered rows.
			resetQbe();
			getMboSet().reset();

			for (MboRemote group : groups) {
				MboSetRemote userSet = group.getMboSet("GROUPUSER"); //$NON-NLS-1$
				for (MboRemote user = userSet.moveFirst(); user != null; user = userSet.moveNext()) {
					String userId = user.getString("USERID"); //$NON-NLS-1$
					// Users are added one at a time. addUser scans the set before each add.
					addUser(userId);
				}
			}
			((AppBean) clientSession.getCurrentApp().getAppBean()).SAVE();
		} finally {
			// This runs even when a step or the save fails, so the table is always left unfiltered
			// and re-queried.
			getMboSet().reset();
			clearfilter();
		}
	}

	/**
	 * A null id is ignored. The match is case-insensitive, so "jdoe" finds an existing "JDOE". A
	 * matching row that is marked for deletion is undeleted rather than added a second time.
	 * Otherwise a new row gets this USERID.
	 */
	private void addUser(String userId) throws MXException, RemoteException {
		if (userId == null)
			return;

		MboSetRemote set = getMboSet();
		for (MboRemote notifyUser = set.moveFirst(); notifyUser != null; notifyUser = set.moveNext()) {
			if (userId.equalsIgnoreCase(notifyUser.getString("USERID"))) { //$NON-NLS-1$
				if (notifyUser.toBeDeleted()) {
					notifyUser.undelete();
				}
				return;
			}
		}

		MboRemote notifyUser = set.add();
		notifyUser.setValue("USERID", userId); //$NON-NLS-1$
	}

	@SuppressWarnings("unused")
	private boolean addUserToGroup(String userId, MboRemote notifyGroup) throws RemoteException, MXException {
		if (userId == null || notifyGroup == null)
			return false;

		MboSetRemote groupUserSet = notifyGroup.getMboSet("NOTIFYGROUPUSER"); //$NON-NLS-1$
		for (MboRemote groupUser = groupUserSet.moveFirst(); groupUser != null; groupUser = groupUserSet.moveNext()) {
			if (userId.equals(groupUser.getString("RELATEDUSERID"))) { //$NON-NLS-1$
				return true;
			}
		}

		MboRemote groupUser = groupUserSet.add();
		groupUser.setValue("RELATEDUSERID", userId); //$NON-NLS-1$

		return true;
	}
}
