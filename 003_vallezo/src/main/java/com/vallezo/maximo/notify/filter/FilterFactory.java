package com.vallezo.maximo.notify.filter;

import com.vallezo.maximo.notify.CatalogRemote;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Builds the three kinds of catalog filter from a CatalogRemote. FilterFactory2 is the counterpart
 * taking a CachedCatalog.
 */
public interface FilterFactory {

	public EventFilter getCatalogMainFilter(CatalogRemote catalog) throws RemoteException, MXException;
	
	/**
	 * @brief Returns the named filter for a Catalog.
	 */
	public EventFilter getCatalogNamedRelationshipFilter(CatalogRemote catalog, String relatedObjectName, String relationshipName) throws RemoteException, MXException;

	/**
	 * @brief Returns an anonymous filter, defined by the given where-clause.
	 * @param catalog
	 * @param relatedObjectName
	 * @param whereClause Used as a filter
	 * @return
	 * @throws MXException 
	 * @throws RemoteException 
	 */
	public EventFilter getCatalogAnonRelationshipFilter(CatalogRemote catalog, String relatedObjectName, String whereClause) throws RemoteException, MXException;
}
