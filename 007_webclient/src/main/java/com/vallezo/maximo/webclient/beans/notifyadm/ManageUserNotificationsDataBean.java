/*
 * Gives a user notification table a refresh action that drops the cached rows and queries them
 * again.
 */
package com.vallezo.maximo.webclient.beans.notifyadm;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class ManageUserNotificationsDataBean extends DataBean {
	public int refresh() throws MXException, RemoteException {
		getMboSet().reset();
		refreshTable();
		return 1;
	}
}
