/*
 * Fills its own set with copies of the rows selected in a catalog table bean, which it looks up by
 * one of two bean ids. It then saves them in execute and shows a message whose form depends on
 * which id was found. The looked-up bean is kept from initialize to execute and released in
 * cleanup.
 */
package com.vallezo.maximo.webclient.beans.notifyadm;

import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * Bean that copies the catalogs selected in the catalog table into its own set
 * so they can be reconciled.
 */
public class CatalogReconcileBean extends DataBean
{
	DataBean catalogDataBean = null;

	/**
	 * Retrieves the catalog table's bean and copies the selected records into this bean's set
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void initialize() throws MXException, RemoteException 
	{
		super.initialize();
		catalogDataBean = clientSession.getDataBean("1292336901484");
		if (catalogDataBean == null)
		{
			// The second id is tried only when the first is not in the session; if neither exists,
			// the set is left untouched and no error is raised.
			catalogDataBean = clientSession.getDataBean("1322004597593");
		}			
		if (catalogDataBean != null)
		{
			Vector<MboRemote> selectedCatalogs = catalogDataBean.getMboSet().getSelection();
			if (selectedCatalogs.isEmpty())
			{
				throw new MXApplicationException("informer", "needCatalogSelectedReload");
			}
			MboSetRemote reconcileCatalogSet = this.getMboSet();
			// Earlier rows are removed from the front until the set is empty, so a rerun holds
			// only the current selection.
			while (reconcileCatalogSet.getMbo(0) != null)
			{
				reconcileCatalogSet.remove(0);
			}
			for (MboRemote mbo : selectedCatalogs)
			{
				MboRemote reconcileCatalog = reconcileCatalogSet.add();					
				reconcileCatalog.setValue("CATALOGID", mbo.getLong("CATALOGID"));
				reconcileCatalog.setValue("REVISION", mbo.getLong("REVISION"));
				reconcileCatalog.setValue("CATALOG", mbo.getString("CATALOG"));
				reconcileCatalog.setValue("DESCRIPTION", mbo.getString("DESCRIPTION"));
				reconcileCatalog.setValue("OBJECTNAME", mbo.getString("OBJECTNAME"));
			}			
		}
	}
	
	public synchronized int execute() throws MXException
	{
		try
		{
			save();
		}
		catch (Exception e)
		{
			NotifyConstants.INFORMER_LOGGER.error(e);
			String[] args = { e.getMessage() };
			throw new MXApplicationException("informer", "reconcileUnexpected", args, e);
		}

		// This uses the bean found in initialize, so execute needs a catalog bean to have been
		// found there.
		if (catalogDataBean.getId().equals("1292336901484"))
		{
			clientSession.showMessageBox(creatingEvent, "Reconcile", clientSession.getMessage("informer", "catalogReloaded"), 2);
		}
		else
		{
			clientSession.showMessageBox("informer", "catalogReloaded", null);		
		}
		return 1;
	}

	@Override
	protected void cleanup() 
	{
		catalogDataBean = null;
		super.cleanup();
	}	
}
