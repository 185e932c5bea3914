/*
 * Default FilterFactory2 whose three methods each return a new AcceptAllFilter and ignore the
 * catalog, object name, relationship and where-clause, so every record passes. FilterConfig falls
 * back to this class when informer.eventfilter is unset.
 */
package com.vallezo.maximo.notify.filter;

import com.vallezo.maximo.notify.util.CachedCatalog;

import java.rmi.RemoteException;

import psdi.util.MXException;

public class BaseFilterFactory2 implements FilterFactory2 {

	public EventFilter getCatalogMainFilter(CachedCatalog catalog) throws RemoteException, MXException {
		return new AcceptAllFilter();
	}

	public EventFilter getCatalogNamedRelationshipFilter(CachedCatalog catalog, String relatedObjectName, String relationshipName) throws RemoteException, MXException {
		return new AcceptAllFilter();
	}

	public EventFilter getCatalogAnonRelationshipFilter(CachedCatalog catalog, String relatedObjectName, String whereClause) throws RemoteException, MXException {
		return new AcceptAllFilter();
	}
}
