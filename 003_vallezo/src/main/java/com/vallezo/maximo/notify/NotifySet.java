/*
 * Mbo set whose rows are built as Notify instances.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * psdi.mbo.MboSet extension {@link Notify}
 */
public class NotifySet extends MboSet {
	/**
	 * Generated serial version number
	 */
	private static final long serialVersionUID = -674369058846649875L;

	/**
	 * Constructor
	 * @see psdi.mbo.MboSet#MboSet(MboServerInterface)
	 */
	public NotifySet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet mboSet) throws MXException,
			RemoteException {
		// Every row this set loads or adds is a Notify, so callers may cast to it.
		return new Notify(mboSet);
	}
}
