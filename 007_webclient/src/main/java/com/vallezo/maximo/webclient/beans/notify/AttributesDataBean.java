package com.vallezo.maximo.webclient.beans.notify;

import java.rmi.RemoteException;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * Attribute table whose rows cannot be added or deleted while the
 * grandparent record is active.
 */
public class AttributesDataBean extends DataBean {
	
	/**
	 * addrow override to prevent a ADD
	 */
	public int addrow() throws MXException
	{
		// A RemoteException while reading ACTIVE falls through to the normal add.
		try
		{
			// The grandparent's flag is checked, not the parent's. If either level is missing, the
			// add is allowed.
			if ( (getParent() != null) && (getParent().getParent() != null) && (getParent().getParent().getBoolean("ACTIVE")) )
			{
				throw new MXApplicationException("informer", "cannotAddAttrWhenActive");
			}
		}
		catch (RemoteException ignore)
		{
		}
		
		return super.addrow();
	}

	/**
	 * toggledeleterow override to prevent DELETE
	 */
	public int toggledeleterow() throws MXException
	{
		try
		{
			// Same guard as addrow, with its own message key.
			if ( (getParent() != null) && (getParent().getParent() != null) && (getParent().getParent().getBoolean("ACTIVE")) )
			{
				throw new MXApplicationException("informer", "cannotDeleteAttrWhenActive");
			}
		}
		catch (RemoteException ignore)
		{
		}
		
		return super.toggledeleterow();
	}
}
