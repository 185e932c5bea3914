/*
 * Group record owned by a notify record. The add method copies the owner's id into NOTIFYID. The
 * delete method passes the option and user child sets to DeleteTransactable.resetDeleteAll with
 * the same flag, unless the owning notify is itself being deleted. The undelete method restores
 * both child sets.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class NotifyGroup extends Mbo {

	public NotifyGroup(MboSet ms) throws RemoteException {
		super(ms);
	}

	@Override
	public void add() throws MXException, RemoteException {
		super.add();
		MboRemote owner = this.getOwner();
		if (owner != null) {
			if (owner.isBasedOn("ISNOTIFY")) {
				this.setValue("NOTIFYID", owner.getUniqueIDValue());
			}
		}
	}

	@Override
	public void delete(long flag) throws MXException, RemoteException {
		super.delete(flag);
		if (this.getOwner() != null) {
			if (this.getOwner().isBasedOn("ISNOTIFY")) {
				// When the owning notify is being deleted, both child sets are left untouched.
				if (this.getOwner().toBeDeleted()) {
					return;
				}
			}
		}
		DeleteTransactable.resetDeleteAll(this.getMboSet("NOTIFYGROUPOPTION"), flag);
		DeleteTransactable.resetDeleteAll(this.getMboSet("NOTIFYGROUPUSER"), flag);
	}

	@Override
	public void undelete() throws MXException, RemoteException {
		super.undelete();
		getMboSet("NOTIFYGROUPUSER").undeleteAll();
		getMboSet("NOTIFYGROUPOPTION").undeleteAll();
	}

}
