/*
 * Lists the session history records that belong to the profile shown in the parent bean, and
 * deletes all of them after a yes/no/cancel confirmation. initialize narrows the set by profile
 * number. deleteall removes the rows through NotifyUtil.directDelete and then resets the bean.
 */
package com.vallezo.maximo.webclient.beans.notifyadm;

import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class ManageUserHistoryBean extends DataBean {
	public int deleteall() throws MXException, RemoteException {
		UserInfo userInfo = getMboSet().getUserInfo();
		if (userInfo.isInteractive()) {
			int userInput = MXApplicationYesNoCancelException.getUserInput("informer.session.deleteall()", //$NON-NLS-1$
					MXServer.getMXServer(), userInfo);
			switch (userInput) {
			case MXApplicationYesNoCancelException.NULL:
				throw new MXApplicationYesNoCancelException("informer.session.deleteall()", "informer", //$NON-NLS-1$ //$NON-NLS-2$
						"confirmDeleteSessionHistory"); //$NON-NLS-1$
			case MXApplicationYesNoCancelException.CANCEL:
				return 1;
			case MXApplicationYesNoCancelException.NO:
				return 1;
			default:
				break;
			}
		}
		// Only a yes answer, or a non-interactive session, reaches this step. reset() then
		// re-reads the now emptied set.
		NotifyUtil.directDelete(getMboSet());
		reset();
		return 1;
	}

	@Override
	protected void initialize() throws MXException, RemoteException {
		super.initialize();
		// PROFILES holds pipe-delimited numbers. For P1 the filter is like '%|P1|%', which matches
		// "|P1|P2|" but not "|P10|".
		String notifynum = getParent().getString("NOTIFY.NOTIFYNUM"); //$NON-NLS-1$
		// escape quotes so the profile number stays inside the SQL literal
		getMboSet().setWhere("profiles like '%|" + notifynum.replace("'", "''") + "|%'"); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
