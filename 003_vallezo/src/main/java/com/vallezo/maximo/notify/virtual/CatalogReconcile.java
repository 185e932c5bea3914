package com.vallezo.maximo.notify.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;

/**
 * This encapsulates the information required for this mbo.
 */
public class CatalogReconcile extends NonPersistentMbo {
	private static final long serialVersionUID = 5157757588492851048L;

	/**
	 * Holds no logic of its own. CatalogReconcileSet reads its fields in execute.
	 */
	public CatalogReconcile(MboSet ms) throws RemoteException {
		super(ms);
	}
}
