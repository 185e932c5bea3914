package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * psdi.mbo.Mbo extension that is used to represent a page within an available
 * catalog.
 */
public class NotifySessionCatalogPage extends Mbo {
	/**
	 * Generated serial version ID.
	 */
	private static final long serialVersionUID = 1574701895336708008L;
	/**
	 * Set up the instance, as required by psdi.mbo.Mbo.
	 * 
	 * @param ms
	 *            the MboSet that is the owner of this MBO
	 * @throws RemoteException
	 *             in case of networking issues
	 */
	public NotifySessionCatalogPage(MboSet ms) throws RemoteException {
		super(ms);
	}

	@Override
	public void add() throws RemoteException, MXException {
		super.add();

		// SESSIONCATALOGID is filled only when the page is added under a session catalog.
		// Otherwise the caller must set it.
		if ((getOwner() != null) && getOwner().isBasedOn("ISSESSIONCATALOG")) {
			this.setValue("SESSIONCATALOGID", this.getOwner().getUniqueIDValue());
		}
	}
}
