package com.vallezo.maximo.notify.filter;

import com.vallezo.maximo.notify.util.CachedCatalog;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * The same three filter kinds as FilterFactory, keyed by a CachedCatalog instead of a
 * CatalogRemote. BaseFilterFactory2 implements it.
 */
public interface FilterFactory2 {

	public EventFilter getCatalogMainFilter(CachedCatalog catalog) throws RemoteException, MXException;

	/**
	 * @brief Returns the named filter for a Catalog.
	 */
	public EventFilter getCatalogNamedRelationshipFilter(CachedCatalog catalog, String relatedObjectName, String relationshipName) throws RemoteException, MXException;

	/**
	 * @brief Returns an anonymous filter, defined by the given where-clause.
	 * @param catalog
	 * @param relatedObjectName
	 * @param whereClause Used as a filter
	 * @return
	 * @throws MXException 
	 * @throws RemoteException 
	 */
	public EventFilter getCatalogAnonRelationshipFilter(CachedCatalog catalog, String relatedObjectName, String whereClause) throws RemoteException, MXException;
}
