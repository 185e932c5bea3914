/*
 * Business object that may only be created under an ISNOTIFY owner. add() copies the owner's
 * unique id into NOTIFYID and throws an application error when the owner is missing or of another
 * type.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class NotifyAppMap extends Mbo {

	private static final long serialVersionUID = -8375056116666014447L;

	public NotifyAppMap(MboSet ms) throws RemoteException {
		super(ms);
	}
 
	@Override
	public void add() throws RemoteException, MXException {
		super.add();
		// The owner name is compared ignoring case, and this check runs after super.add().
		if (this.getOwner() != null && this.getOwner().getName().equalsIgnoreCase("ISNOTIFY")) {
			this.setValue("NOTIFYID", this.getOwner().getUniqueIDValue());
		}
		else {
			throw new MXApplicationException("informer", "appMapParentRequired");
		}
	}
}
