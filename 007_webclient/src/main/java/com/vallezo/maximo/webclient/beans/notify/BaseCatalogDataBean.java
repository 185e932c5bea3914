package com.vallezo.maximo.webclient.beans.notify;

import com.vallezo.maximo.notify.CatalogRemote;
import com.vallezo.maximo.notify.NotifyService;
import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.EvalFlags;
import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.session.WebClientSession;

/**
 * Base bean for the catalog tables.
 */
public class BaseCatalogDataBean extends DataBean {

	/**
	 * Toggle delete row override
	 */
	public int toggledeleterow() throws MXException
	{
		try
		{
			// An active profile blocks deletion. The system properties catalog can never be
			// deleted, even when inactive. A remote error lets the normal toggle run.
			if (app.getAppBean().getBoolean("ACTIVE"))
			{
				throw new MXApplicationException("informer", "cannotDeleteWhileActive");
			}
			else if ( (getMbo() != null) && ( ("ISPROPERTIES").equals(getMbo().getString("CATALOG")) ))
			{
				throw new MXApplicationException("informer", "syspropnodelete");
			}
		}
		catch (RemoteException e)
		{
		}
		
		return super.toggledeleterow();
	}
	
	/**
	 * Called by the menu to pre load the selected catalogs manually by the admin.
	 * A message is shown for each catalog preloaded.
	 */
	public int genpreload() throws RemoteException, MXException
	{
			// Region : The profile must be saved first
			if (app.getAppBean().toBeSaved())
			{
				throw new MXApplicationException("informer", "mustSaveProfileBeforeUse");
			}			
			// end of region
			
			Vector<MboRemote> selected = getSelection();
			
			if (selected.isEmpty())
			{
				throw new MXApplicationException("informer", "needCatalogSelectedPregen");
			}
			
			// One context flagged USER_WAITING is shared by every selected catalog.
			EvalContext evalContext = new EvalContext().setFlag(EvalFlags.USER_WAITING);
			String[] param  = null;
			// The user select as many as they want
			for (MboRemote mbo : selected)
			{
				CatalogRemote catalog = (CatalogRemote)mbo;
				// Selected rows without PRELOAD are skipped without notice. Each preloaded catalog
				// is saved and announced separately, so several selections give several messages.
				if ( (catalog != null) && (catalog.getBoolean("PRELOAD")) )
				{
					catalog.preload(evalContext);
					catalog.getThisMboSet().save();
					param = new String[] { catalog.getString("CATALOG") }; 
					creatingEvent.getWebClientSession().showMessageBox( creatingEvent, "informer", "catalogPreloaded", param);
				}
			}
			
			// The queue is woken once, after all catalogs are processed. The table is then redrawn
			// to show their new state.
			wakeCatalogQueue();
			refreshTable();
			
			return 1;
	}
	
	/**
	 * Called by the menu to start initialization of the selected catalogs manually by
	 * the admin. The catalog queue is woken and a message tells that initialization started.
	 */
	public int initcatalog() throws RemoteException, MXException
	{
			// Region : The profile must be saved and not active
			if (app.getAppBean().toBeSaved())
			{
				throw new MXApplicationException("informer", "mustSaveProfileBeforeUse");
			}		
			
			if (app.getAppBean().getBoolean("ACTIVE"))
			{
				throw new MXApplicationException("informer", "cannotInitActiveCat");
			}
			// end of region
			Vector<MboRemote> selected = getSelection();
			
			if (selected.isEmpty())
			{
				throw new MXApplicationException("informer", "needCatalogSelectedInit");
			}
			// INITIALIZED is cleared and saved for every selection, ISPROPERTIES included, before
			// any initialization starts.
			for (MboRemote catalog: selected)
			{
				if (catalog.getBoolean("INITIALIZED"))
				{
					catalog.setValue("INITIALIZED", false);
				}
			}
			save();
			EvalContext evalContext = new EvalContext().setFlag(EvalFlags.USER_WAITING);
			
			// The user select as many as they want
			for (MboRemote mbo : selected)
			{
				if (mbo instanceof CatalogRemote)
				{
					CatalogRemote catalog = (CatalogRemote)mbo;
					// The system properties catalog is reset above but never initialized here.
					// Rows that are not CatalogRemote are skipped.
					if (!"ISPROPERTIES".equals(catalog.getString("CATALOG")))
					{
						catalog.initCatalog(evalContext);
					}
				}

			}
			
			// Saves again only if initCatalog left pending changes on the set.
			if (toBeSaved())
			{
				save();
			}
			
			wakeCatalogQueue();
			
			WebClientSession wcs = getCreator().getWebClientSession();
			String[] param  = new String[0]; 
			wcs.showMessageBox( creatingEvent, "informer", "catalogInitStarted", param);

			return 1;
	}
			
	/**
	 * Called by the menu to refresh the catalog lists. The profile must be saved first.
	 */
	public int refresh() throws MXException, RemoteException
	{	
		// Region : The profile must be saved first
		if (app.getAppBean().toBeSaved())
		{
			throw new MXApplicationException("informer", "mustSaveProfileBeforeUse");
		}			
		// end of region
		
		this.getMboSet().reset();
		// The set was reset just before, so this refetches its rows.
		refreshTable();
		// A second bean of this app, found by its id, is reset and redrawn too when it exists.
		DataBean bean = app.getDataBean("1322004814515");
		if (bean != null)
		{
			bean.reset();
			bean.refreshTable();
		}
		return 1;

	}

	/**
	 * Reload catalog(s) -- called by menu
	 */
	public int reloadcatalog() throws MXException, RemoteException
	{
			// Region : The profile must be saved first
			if (app.getAppBean().toBeSaved())
			{
				throw new MXApplicationException("informer", "mustSaveProfileBeforeUse");
			}			
			// end of region
			WebClientSession wcs = getCreator().getWebClientSession();
			
			Vector<MboRemote> selected = getSelection();
			
			if (selected.isEmpty())
			{
				throw new MXApplicationException("informer", "needCatalogSelectedReload");
			}
			
			EvalContext evalContext = new EvalContext().setFlag(EvalFlags.USER_WAITING);
			String[] param  = null; 
			// The user select as many as they want
			for (MboRemote mbo : selected)
			{
				// Unlike preload, every selected catalog is reloaded, with no PRELOAD check.
				CatalogRemote catalog = (CatalogRemote)mbo;
				if (catalog != null)
				{
					catalog.reload(evalContext);
					catalog.getThisMboSet().save();
					param = new String[] { catalog.getString("CATALOG") };
					wcs.showMessageBox( creatingEvent, "informer", "catalogReloaded", param);
				}
			}
			
			wakeCatalogQueue();
			refreshTable();
			
			return 1;
	}



	/**
	 * Adding catalogs is blocked while the profile is active. A remote error reading ACTIVE is
	 * logged and the add proceeds.
	 */
	public int addrow() throws MXException
	{
		try
		{
			if (app.getAppBean().getBoolean("ACTIVE"))
			{
				throw new MXApplicationException("informer", "cannotAddWhileActive");
			}
		}
		catch (RemoteException e)
		{
			NotifyConstants.INFORMER_LOGGER.error("Remote Error:"+ e.getMessage(), e);
		}
		return super.addrow();
	}
	
	/**
	 * Does nothing when the NOTIFY service is absent. A remote failure is rethrown as an
	 * MXApplicationException.
	 */
	protected void wakeCatalogQueue() throws MXException
	{
		try
		{
			NotifyService notify = (NotifyService)MXServer.getMXServer().lookup("NOTIFY");
			if (notify != null)
			{
				notify.wakeCatalogQueue();
			}
		}
		catch (RemoteException e)
		{
			throw new MXApplicationException("system","remoteError", e);
		}
	}
	
}
