/*
 * Set that creates a CatalogListener for each record it holds.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class CatalogListenerSet extends MboSet {

	public CatalogListenerSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	/**
	 * Called by the framework to build each member of the set.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new CatalogListener(ms);
	}
}
