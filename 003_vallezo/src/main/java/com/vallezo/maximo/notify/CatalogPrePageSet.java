/*
 * Set whose getMboInstance creates a CatalogPrePage for each record, so that members get the
 * owner-derived catalog id and revision on add.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class CatalogPrePageSet extends MboSet {

	private static final long serialVersionUID = -2405199981518388031L;

	public CatalogPrePageSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new CatalogPrePage(ms);
	}

}
