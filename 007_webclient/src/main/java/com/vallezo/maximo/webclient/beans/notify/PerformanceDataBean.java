/*
 * Filters the performance list to rows whose related notify record has the app record's NOTIFYNUM.
 * With no app record the list is left unfiltered.
 */
package com.vallezo.maximo.webclient.beans.notify;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class PerformanceDataBean extends DataBean {

	public void initialize() throws RemoteException, MXException {
		super.initialize();
		 MboRemote mbo = app.getAppBean().getMbo();
	     if(mbo != null)
	     {
	    	 this.setQbe("notify.notifynum", "=" + mbo.getString("NOTIFYNUM")); 
	     }
	    }
	
}
