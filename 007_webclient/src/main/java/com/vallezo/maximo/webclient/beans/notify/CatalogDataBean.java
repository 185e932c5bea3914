package com.vallezo.maximo.webclient.beans.notify;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Catalog table; hides the system properties catalog and child catalogs by default.
 */
public class CatalogDataBean extends BaseCatalogDataBean {
	
	/**
	 * Performs initialize operation.
	 * 
	 * @throws RemoteException
	 *             The exception that contains error found.
	 * @exception MXException
	 *                thrown by the Base Services if there is an error.
	 */
	public void initialize() throws RemoteException, MXException 
	{
		super.initialize();
		// A catalog filter the user entered is kept. Only a null or blank one is replaced.
		if ((getQbe("catalog") == null) || (getQbe("catalog").equals(""))) {
			setQbe("catalog", "!=ISPROPERTIES");
		}
		// Child catalogs are always hidden by the app where clause, whatever the filter.
		setAppWhere("ischild = :no");
	}
}
