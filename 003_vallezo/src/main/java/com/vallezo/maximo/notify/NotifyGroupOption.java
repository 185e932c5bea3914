package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Group option record. It is linked to its owning group when added.
 */
public class NotifyGroupOption extends Mbo {

	public NotifyGroupOption(MboSet ms) throws RemoteException {
		super(ms);
	}

	@Override
	public void add() throws MXException, RemoteException {
		super.add();
		MboRemote owner = this.getOwner();
		if (owner != null && owner.isBasedOn("ISNOTIFYGROUP")) {
			this.setValue("NOTIFYGROUPID", owner.getUniqueIDValue());
		}
	}
}
