package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * This is the set class for post processing command log records.
 */
public class NotifyCommandLogSet extends MboSet {
	private static final long serialVersionUID = 1265223319691753807L;

	/**
	 * Constructor.
	 * 
	 * @param ms
	 * @throws RemoteException
	 */
	public NotifyCommandLogSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	/**
	 * Every row is a NotifyCommandLog, so a delete saved through this set only deactivates it.
	 */
	@Override
	protected Mbo getMboInstance(MboSet mboSet) throws MXException, RemoteException {
		return new NotifyCommandLog(mboSet);
	}
}
