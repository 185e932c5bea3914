package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * psdi.mbo.Mbo extension to represent the existence of a NotifySession. This
 * table is never cleaned. It exists only for logging and audit information.
 */
public class NotifySessionHistory extends Mbo {
	/**
	 * Generated serial version ID.
	 */
	private static final long serialVersionUID = 6704349264581274140L;

	/**
	 * Set up the instance, as required by psdi.mbo.Mbo.
	 * 
	 * @param ms
	 *            the MboSet that is the owner of this MBO
	 * @throws RemoteException
	 *             in case of networking issues
	 */
	public NotifySessionHistory(MboSet ms) throws RemoteException {
		// No behaviour beyond Mbo. Rows are written by
		// NotifySessionHistorySet.addSessionToHistory, which fills every field at insert.
		super(ms);
	}
}
