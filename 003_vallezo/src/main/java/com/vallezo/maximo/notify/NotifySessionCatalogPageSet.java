package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * psdi.mbo.MboSet extension to represent pages in a catalog.
 */
public class NotifySessionCatalogPageSet extends MboSet {
	/**
	 * Generated Serial Version ID.
	 */
	private static final long serialVersionUID = 869521309308069918L;

	/**
	 * Set up the instance, as required by psdi.mbo.Mbo.
	 * 
	 * @param ms
	 *            the MXServer that is the owner of this MboSet
	 * @throws RemoteException
	 *             in case of networking issues
	 */
	public NotifySessionCatalogPageSet(MboServerInterface ms)
			throws RemoteException {
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException,
			RemoteException {
		// Every row of this set is a NotifySessionCatalogPage, so its add() logic applies to pages
		// added here.
		return new NotifySessionCatalogPage(ms);
	}
}
