/*
 * The list holds the resources of the app's main record, matched on notifyid. resdownload builds a
 * link under the notifyexport/resource path from the selected row's name, extension and unique id,
 * and opens it as a download.
 */
package com.vallezo.maximo.webclient.beans.notify;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * Lists the non-catalog resources of the current notification and lets them
 * be downloaded.
 */
public class ManageResourceDataBean extends DataBean
{

	public void initialize() throws RemoteException, MXException
	{
		super.initialize();
		setAppWhere("resourcetype != 'CATALOG' and notifyid = " + app.getDataBean().getMbo().getUniqueIDValue());
	}

	/**
	 * Download the selected resource
	 */

	public int resdownload() throws RemoteException, MXException
	{
		String exportUrl = this.clientSession.getContextPath();
		String extension = this.getMbo().getString("EXTENSION");
		if (extension == null)
		{
			// A null extension becomes "_" so the link always has a name.extension form.
			extension = "_";
		}
		exportUrl += "/notifyexport/resource/" 
				+ this.getMbo().getString("NAME") + "."
				+ extension + "?id=" + this.getMbo().getUniqueIDValue();
		app.openURL(exportUrl, true, "_download", null);
		return 1;

	}
}
