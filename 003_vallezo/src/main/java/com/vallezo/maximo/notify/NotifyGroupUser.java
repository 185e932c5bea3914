/*
 * Group member record. The add method links the record to an owning notify group through
 * NOTIFYGROUPID. The init method makes RELATEDUSERID read-only on records already saved. The
 * copyUsersToGroup method copies userid values from a given set into the NOTIFYUSER related set.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class NotifyGroupUser extends Mbo {

	public NotifyGroupUser(MboSet ms) throws RemoteException {
		super(ms);
	}

	@Override
	public void add() throws MXException, RemoteException {
		super.add();
		MboRemote owner = this.getOwner();
		if (owner != null) {
			if (owner.isBasedOn("ISNOTIFYGROUP")) {
				this.setValue("NOTIFYGROUPID", owner.getUniqueIDValue());
			}
		}
	}

	@Override
	public void init() throws MXException {
		super.init();
		// Existing records keep their related user
		if (!this.toBeAdded())
			this.setFieldFlag("RELATEDUSERID", MboConstants.READONLY, true);
	}

	/**
	 * Source and destination both use the userid attribute, so each copied record keeps the same
	 * user id.
	 */
	public void copyUsersToGroup(MboSetRemote userSet) throws MXException, RemoteException {
		MboSetRemote notifyUserSet = getMboSet("NOTIFYUSER");
		String[] srcAttributes = { "userid" };
		String[] destAttributes = { "userid" };
		notifyUserSet.copy(userSet, srcAttributes, destAttributes);
	}
}
