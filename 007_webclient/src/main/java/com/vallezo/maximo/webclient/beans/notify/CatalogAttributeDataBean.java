/*
 * Guards the catalog attribute table: rows can't be added while the grandparent bean's record is
 * ACTIVE, and rows whose owner is the ISPROPERTIES catalog can't be deleted.
 */
package com.vallezo.maximo.webclient.beans.notify;

import java.rmi.RemoteException;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class CatalogAttributeDataBean extends DataBean {

	/**
	 * addrow override to prevent a ADD
	 */
	public int addrow() throws MXException {
		// A RemoteException while checking skips the guard, and the add goes ahead.
		try {
			if ((getParent() != null) && (getParent().getParent() != null)
					&& (getParent().getParent().getBoolean("ACTIVE"))) {
				throw new MXApplicationException("informer",
						"cannotAddAttrWhenActive");
			}
		} catch (RemoteException ignore) {
		}

		return super.addrow();
	}

	/**
	 * toggledeleterow override to prevent DELETE
	 */
	public int toggledeleterow() throws MXException {
		try {
			if ((getMbo() != null) && (getMbo().getOwner() != null)
					&& (getMbo().getOwner().isBasedOn("ISCATALOG"))
					&& ("ISPROPERTIES".equals(getMbo().getOwner()
							.getString("CATALOG")))) {
				throw new MXApplicationException("informer", "syspropnodelete");
			} 

			return super.toggledeleterow();
		} catch (RemoteException e) {
			// A remote failure while reading the owner lets the delete go through unchecked.
			return super.toggledeleterow();
		}
	}
}
