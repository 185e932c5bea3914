/*
 * Remote operations on a session record for removing catalogs and reading catalog databases.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.xml.ProfileResource;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

@SuppressWarnings("javadoc")

/**
 * Remote actions and attributes for a NotifySession
 */
public interface NotifySessionRemote extends MboRemote {

	public abstract void removeCatalog(String notifynum, String catalog)
			throws RemoteException, MXException;

	/**
	 * Returns null when no fragment can be produced.
	 */
	public abstract ProfileResource getNextCatalogDBFragment(String notifyNum,
			String catalog, String langCode) throws MXException, RemoteException;

	/**
	 * Call before reading fragments; false means no matching catalog resource.
	 */
	public abstract boolean generateCatalogDB(String notifyNum, String catalog,
			String langCode) throws MXException, RemoteException;

}
