/*
 * Web bean for a catalog table that sets a default filter excluding the ISPROPERTIES catalog and
 * shows only non-child rows. Its preload action runs a preload on the current catalog when its
 * PRELOAD flag is set, saves the set, and names the catalog in a message.
 */
package com.vallezo.maximo.webclient.beans.notifyadm;

import com.vallezo.maximo.notify.CatalogRemote;
import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.EvalFlags;

import java.rmi.RemoteException;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.session.WebClientSession;

public class CatalogDataBean extends DataBean
{   
	@Override
	public void initialize() throws RemoteException, MXException
	{
		super.initialize();
		// A filter the user already entered is kept; only a missing or empty one gets the default.
		if(this.getQbe("catalog") == null || this.getQbe("catalog").equals("") )
		{
			this.setQbe("catalog", "!=ISPROPERTIES");
		}
		
		setAppWhere("ischild = :no");
	}
	
	public int preload() throws RemoteException, MXException
	{
		WebClientSession wcs = this.getCreator().getWebClientSession();
		
		CatalogRemote catalog = (CatalogRemote) getMbo();
		if(catalog != null)
		{
			if(catalog.getBoolean("PRELOAD"))
			{
				catalog.preload(new EvalContext().setFlag(EvalFlags.USER_WAITING));
				catalog.getThisMboSet().save();
				String[] param = new String[1];
				param[0] = catalog.getString("CATALOG");
				this.creatingEvent.getWebClientSession().showMessageBox(this.creatingEvent, "informer", "catalogPreloaded", param);
			}
		}
		else
		{
			// With no current record the user gets a message, and the table is still refreshed
			// below.
			wcs.showMessageBox(new MXApplicationException("informer", "noCatalogSelected"));
		}
		
		super.refreshTable();
		return 1;
		
	}
}
