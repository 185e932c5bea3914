package com.vallezo.maximo.webclient.beans.notifyadm;

import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * This bean handles 2 actions: resetdevices and resetalldevices.
 * Both delete devices attached to the catalog.
 */
public class ManageCatalogDataBean extends DataBean
{

	/**
	 * Deletes each checked device in its own set and save, under system user info. Acts only when
	 * the parent record is based on ISCATALOG.
	 */
	public int resetdevices() throws MXException, RemoteException
	{
		if (this.parent != null && this.parent.getMbo().isBasedOn("ISCATALOG"))
		{  
			//Get devices checked by the user
			Vector<MboRemote> devices = this.getSelection();
			for (MboRemote device : devices)
			{  
			    //Reset devices, individually
		    	UserInfo systemInfo = MXServer.getMXServer().getSystemUserInfo();
		    	// A fresh set is used per device and closed in finally. A failed delete or save
		    	// stops the loop but still closes that set.
		    	MboSetRemote deviceSet = MXServer.getMXServer().getMboSet("ISCATALOGDEVICE", systemInfo);
				try { 
					deviceSet.getMboForUniqueId(device.getUniqueIDValue()).delete();
			    	deviceSet.save();
			    	} 
				finally {
					NotifyUtil.closeAndCleanup(deviceSet);
				}
			}
			// The warning is added once, after all devices are processed. Without an ISCATALOG
			// parent, nothing is deleted and the table only refreshes.
			this.clientSession.addWarning(new MXApplicationException("informer", "catalogDeviceReset"));
		}

		//Refresh the table
		this.reset();
		this.refreshTable();
		
		return 1;
	}
	
    /* Deletes all devices matching this table's complete filter,
     * after asking the user for confirmation.
     */
	public int resetalldevices() throws MXException, RemoteException
	{
		// Skipped on an empty table or a parent not based on ISCATALOG. The result warning and
		// refresh below run in every case.
		if (this.parent != null && this.parent.getMbo().isBasedOn("ISCATALOG") && !this.getMboSet().isEmpty())
		{

			/*Interactive Maximo prompt*/
	        	UserInfo userInfo = this.getMbo().getUserInfo();
	        	// Non-interactive sessions skip the prompt and delete directly.
	        	if (userInfo.isInteractive() ) 
	        	{
	    			// The first call returns NULL and throws the question. The method runs again
	    			// later, and getUserInput then returns the answer.
	    			int userInput = MXApplicationYesNoCancelException.getUserInput("informer.resetalldevices()", MXServer.getMXServer(), userInfo);
		    		switch (userInput) 
		    		{
		    		case MXApplicationYesNoCancelException.NULL: // not answered yet: ask the user
		    			String[] args = {parent.getMbo().getString("CATALOG")}; 
		    			throw new MXApplicationYesNoCancelException("informer.resetalldevices()", "informer", "confirmAllDeviceRest", args);
		    		case MXApplicationYesNoCancelException.CANCEL: // cancel
		    			return 1;  
		    		case MXApplicationYesNoCancelException.NO: // no
		    			return 1;  
		    		// Any other answer, including yes, goes on to the deletion.
		    		default:
		    			break;
		    		}
	        	}


				// Uses this table's complete where so exactly the filtered rows are deleted, under
				// system user info. The set is closed in every case.
				MboSetRemote deviceSet = MXServer.getMXServer().getMboSet("ISCATALOGDEVICE", MXServer.getMXServer().getSystemUserInfo());
				try {
					//Get all devices from this table's complete filter
			    	deviceSet.setWhere(this.getMboSet().getCompleteWhere());
	
			    	//Reset devices, bulk
			    	deviceSet.deleteAll();
			    	deviceSet.save();
			    	} 
				finally {
					NotifyUtil.closeAndCleanup(deviceSet);
				}
		}

		//Show the result and refresh the table
		String[] args = {parent.getMbo().getString("CATALOG")}; 
		this.clientSession.addWarning(new MXApplicationException("informer", "catalogDevicesReset", args));
		this.reset();
		this.refreshTable();
		
		return 1;
	}

}
