/*
 * A remote interface that lets callers trigger the owner-propagating modify() on notification
 * object rows.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface NotifyObjectRemote extends MboRemote {
	public void modify() throws RemoteException, MXException;
}
