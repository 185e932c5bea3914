/*
 * After the standard action, setting this where clause to a non-null value clears RELATIONSHIP, so
 * after an edit the two are not both filled.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

public class FldCatalogListenerClause extends MboValueAdapter
{

	public FldCatalogListenerClause()
	{
		super();
	}

	public FldCatalogListenerClause(MboValue mbv)
	{
		super(mbv);
	}

	@Override public void action() throws MXException, RemoteException {
		super.action();
		
		if (!this.getMboValue().isNull())
		{
			this.getMboValue("RELATIONSHIP").setValueNull();
		}
	}

}
