/*
 * Remote contract for creating session records.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.security.SessionInfo;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

@SuppressWarnings("javadoc")

/**
 * Remote actions and attributes for a NotifySesssionSet
 */
public interface NotifySesssionSetRemote extends MboSetRemote {

	/**
	 * Returns the new or existing row for the key, or null for an invalid session.
	 */
	public abstract MboRemote addSession(SessionInfo session)
			throws RemoteException, MXException;

}
