/*
 * Catalog bean that adds nothing to the shared base catalog behavior.
 */
package com.vallezo.maximo.webclient.beans.notify;

public class CatalogWhereClauseDataBean extends BaseCatalogDataBean {
	
}
