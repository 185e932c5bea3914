package com.vallezo.maximo.webclient.beans.notifyadm;

import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * Log table under a notify record. It is filtered to that record's logs and supports delete,
 * download and refresh.
 */
public class LogDataBean extends DataBean
{
	@Override
	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();
		//Filter the logs by the notifynum of the owner's owner.
		this.getMboSet().setQbe("PROFILES", this.getMboSet().getOwner().getOwner().getString("NOTIFYNUM"));
		// The set's owner must itself have an owner. The reset makes the PROFILES filter apply to
		// the first rows shown.
		this.refresh();
	}

	/**
	 * Deletes the checked rows and saves at once. With nothing checked, only a message appears.
	 */
	public int deleteselected() throws RemoteException, MXException
	{
		MboSetRemote set = this.getMboSet();
		if (set != null && !set.isEmpty())
		{
			if (this.getSelection().size() > 0)
			{
				MboRemote mbo;
				// Walks every row of the set and deletes the ones marked selected.
				for (mbo = set.moveFirst(); mbo != null; mbo = set.moveNext())
				{
					if (mbo.isSelected())
					{
						mbo.delete();
					}
				}
			}
			else
			{
				//Show alert messagebox if no record is selected for delete's submit
				this.creatingEvent.getWebClientSession().showMessageBox(this.creatingEvent, "informer", "noLogsSelectedforDelete", null);
			}
		}
		// The save runs whether or not anything was deleted.
		set.save();
		this.reloadTable();
		return 1;
	}

	public int deleteall() throws RemoteException, MXException
	{
		MboSetRemote set = this.getMboSet();
		if (set != null && !set.isEmpty())
		{
			// Skipped on an empty set. The table reloads either way.
			set.deleteAll();
			set.save();
		}
		this.reloadTable();

		return 1;
	}

	/**
	 * Refreshes the data bean
	 * 
	 * @return 1
	 * @throws RemoteException
	 *             If there is a remote exception
	 * @throws MXException
	 *             If there is a persistence exception
	 */
	public int refresh() throws RemoteException, MXException
	{
		this.getMboSet().reset();
		this.refreshTable();
		return 1;
	}
	
	public int download() throws RemoteException, MXException {
		
		String exportUrl = this.clientSession.getContextPath();
		// Example: a context path of /maximo, device tab1 and unique id 42 give
		// /maximo/notifyexport/log/tab1.log?id=42.
		exportUrl += "/notifyexport/log/"+getMbo().getString("DEVICE.NAME") + ".log?id="+this.getMbo().getUniqueIDValue();
		
		// open the export URL for download
		this.app.openURL(exportUrl, true, "_download", null);
		return 1;
	}
	
	/**
     * Marks the application's record as modified before toggling the row's
     * deletion.
     */
	@Override
	public int toggledeleterow()
			throws MXException
		{
			try
			{
				// Marks the parent record as modified so the row deletion is saved with it. A
				// RemoteException is only logged, and the toggle still runs.
				this.app.getAppBean().getMbo().setModified(true);	
			}
			catch (RemoteException e)
			{
				NotifyConstants.INFORMER_LOGGER.error(e);
			}
			return super.toggledeleterow();
		}

}
