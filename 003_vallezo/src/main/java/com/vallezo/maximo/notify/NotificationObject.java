/*
 * Business object whose add() links each new row to an owning user notification by copying the
 * owner's unique id into USERNOTIFICATIONID.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class NotificationObject extends Mbo {

	private static final long serialVersionUID = -4908536106845852688L;

	public NotificationObject(MboSet ms) throws RemoteException {
		super(ms);
	}

	@Override
	public void add() throws RemoteException, MXException {
		super.add();
		// Rows added with no owner, or under another owner type, keep USERNOTIFICATIONID unset.
		if (this.getOwner() != null && this.getOwner() instanceof UserNotificationRemote) {
			this.setValue("USERNOTIFICATIONID", this.getOwner().getUniqueIDValue());
		}
	}
}
