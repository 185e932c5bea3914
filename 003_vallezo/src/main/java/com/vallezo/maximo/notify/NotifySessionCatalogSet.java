package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * psdi.mbo.MboSet extension to represent catalogs that are available to be
 * downloaded.
 */
public class NotifySessionCatalogSet extends MboSet {
	/**
	 * Generated Serial Version ID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Set up the instance, as required by psdi.mbo.Mbo.
	 * 
	 * @param ms
	 *            the MXServer that is the owner of this MboSet
	 * @throws RemoteException
	 *             in case of networking issues
	 */
	public NotifySessionCatalogSet(MboServerInterface ms)
			throws RemoteException {
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException,
			RemoteException {
		// Every row of this set is a NotifySessionCatalog, so its add, delete and flag logic
		// applies to rows here.
		return new NotifySessionCatalog(ms);
	}
}
