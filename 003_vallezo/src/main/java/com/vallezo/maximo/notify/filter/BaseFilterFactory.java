package com.vallezo.maximo.notify.filter;

import com.vallezo.maximo.notify.CatalogRemote;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * @brief Base implementation of a filter factory that allows all records.
 * 
 * All methods call the same filter (Accept all).
 * This can be extended to customize the filtering of Maximo records.
 */
public class BaseFilterFactory implements FilterFactory {

	/**
	 * Each call returns a new AcceptAllFilter and ignores its arguments. A subclass can override
	 * just the methods it needs and keep accept-all for the rest.
	 */
	public EventFilter getCatalogMainFilter(CatalogRemote catalog) throws RemoteException, MXException {
		return new AcceptAllFilter();
	}

	public EventFilter getCatalogNamedRelationshipFilter(CatalogRemote catalog, String relatedObjectName, String relationshipName) throws RemoteException, MXException {
		return new AcceptAllFilter();
	}
	
	public EventFilter getCatalogAnonRelationshipFilter(CatalogRemote catalog, String relatedObjectName, String whereClause) throws RemoteException, MXException {
		return new AcceptAllFilter();
	}

}
