/*
 * Option rows for a notification. Adding takes NOTIFYID from an ISNOTIFY owner and fails without
 * one. Deleting cascades to NOTIFYGROUPOPTION rows with the same flag, and undeleting restores
 * them.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class NotifyOption extends Mbo {
	
	public NotifyOption(MboSet ms) throws RemoteException {
		super(ms);
	}
	
	@Override
	public void add() throws MXException, RemoteException {
		super.add();
		
		MboRemote owner = getOwner();
		// This check runs after super.add(), so the exception is raised once the row has been
		// created.
		if (owner != null && owner.isBasedOn("ISNOTIFY")) {
			this.setValue("NOTIFYID", owner.getUniqueIDValue());
		} else {
			throw new MXApplicationException("informer", "missingOwner");
		}
		
	}
	
	@Override
	public void delete(long flag) throws MXException, RemoteException {
		super.delete(flag);
		DeleteTransactable.resetDeleteAll(
				this.getMboSet("NOTIFYGROUPOPTION")
				, flag);
	}
	
	@Override
	public void undelete() throws MXException, RemoteException {
		super.undelete();
		
		this.getMboSet("NOTIFYGROUPOPTION")
				.undeleteAll();
	}

}
