/*
 * Maximo business object set whose members are CatalogDevice objects, built one per record through
 * getMboInstance.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class CatalogDeviceSet extends MboSet {

	private static final long serialVersionUID = -4677625407492694412L;

	public CatalogDeviceSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet mboSet) throws MXException, RemoteException {
		// Each call builds a new CatalogDevice bound to the given set.
		return new CatalogDevice(mboSet);
	}

}
