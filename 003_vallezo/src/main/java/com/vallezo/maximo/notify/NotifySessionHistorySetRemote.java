/*
 * Remote contract through which a session is recorded in the session history set.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.security.SessionInfo;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

@SuppressWarnings("javadoc")

/**
 * Remote actions and attributes for a NotifySessionHistorySet
 */
public interface NotifySessionHistorySetRemote extends MboSetRemote {

	/**
	 * Adds history for a given session key only once.
	 */
	public abstract void addSessionToHistory(SessionInfo session)
			throws RemoteException, MXException;

}
