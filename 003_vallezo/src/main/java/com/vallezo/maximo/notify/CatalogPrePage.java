/*
 * Business object for catalog pre-page rows; when added under a catalog owner, a row takes that
 * catalog's id and current revision.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class CatalogPrePage extends Mbo {

	private static final long serialVersionUID = -6438607717296730129L;

	public CatalogPrePage(MboSet ms) throws RemoteException {
		super(ms);
	}

	@Override
	public void add() throws MXException, RemoteException {
		super.add();
		// Set catalogid and revision if owned by catalog mbo.
		if (this.getOwner() != null && this.getOwner().isBasedOn("ISCATALOG")) {
			this.setValue("CATALOGID", this.getOwner().getUniqueIDValue());
			// The revision is copied only at add time; nothing here updates it when the catalog's
			// revision later changes.
			this.setValue("REVISION", this.getOwner().getLong("REVISION"));
		}
	}

}
