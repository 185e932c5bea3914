/*
 * Limits the device attribute list to rows whose notifynum equals that of the record owning the
 * parent bean's current record. The filter applies only when that owner is based on ISNOTIFY.
 */
package com.vallezo.maximo.webclient.beans.notify;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class DeviceAttributeDataBean extends DataBean {

	public void initialize() throws RemoteException, MXException {
		super.initialize();
		if ((parent != null) && parent.getMbo() != null && parent.getMbo().getOwner() != null && parent.getMbo().getOwner().isBasedOn("ISNOTIFY")) {
			String notifynum = parent.getMbo().getOwner().getString("NOTIFYNUM");
			if (notifynum != null) {
				this.setQbe("notifynum", "=" + notifynum);
			}
		}
	}	
}
