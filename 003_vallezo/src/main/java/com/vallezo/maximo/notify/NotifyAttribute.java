/*
 * Business object for attribute rows that belong to an ISNOTIFYOBJECT record. Changes flow upward:
 * add() and delete() both end in modify(), and modify() also calls modify() on the owning notify
 * object when the owner is that same record. As a result, adding, removing or editing an attribute
 * also marks its parent as modified.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class NotifyAttribute extends Mbo implements NotifyAttributeRemote {

	private static final long serialVersionUID = -851321317191068265L;

	public NotifyAttribute(MboSet ms) throws RemoteException {
		super(ms);
	}

	@Override
	public void add() throws RemoteException, MXException {
		MboRemote owner = this.getOwner();
		// This check runs before super.add(), so without an ISNOTIFYOBJECT owner nothing is added
		// at all.
		if (owner == null || !owner.getName().equals("ISNOTIFYOBJECT")) {
			throw new MXApplicationException("informer", "onlyAddedFromNotifyObject");
		}
		super.add();
		// NOTIFYOBJECTID and OBJECTNAME come from the owner, so the new row matches the check in
		// modify() below.
		this.setValue("NOTIFYOBJECTID", owner.getString("NOTIFYOBJECTID"));
		this.setValue("OBJECTNAME", owner.getString("OBJECTNAME"));
		// Called so the owner propagation in modify() also runs for a new row.
		this.modify();
	}

	@Override
	public void delete(long flag) throws RemoteException, MXException {
		super.delete(flag);
		// Deleting an attribute also marks the owning notify object as modified.
		this.modify();
	}

	@Override
	public void init() throws MXException {
		// Only rows loaded from the database get flag READONLY on these two fields; new rows skip it.
		if (!this.toBeAdded()) {
			this.setFieldFlag("OBJECTNAME", MboConstants.READONLY, true);
			this.setFieldFlag("ATTRIBUTENAME", MboConstants.READONLY, true);
		}
	}

	@Override
	public MboSetRemote getList(String attributeName) throws MXException, RemoteException {
		// Returns null when the attribute has no value list.
		if (this.getMboValue(attributeName).hasList()) {
			return this.getMboValue(attributeName).getList();
		} else {
			return null;
		}
	}

	@Override
	public void modify() throws MXException, RemoteException {
		super.modify();
		MboRemote owner = this.getOwner();
		// The owner is touched only when it is the ISNOTIFYOBJECT whose NOTIFYOBJECTID equals this
		// row's, so other owners stay untouched.
		if (owner != null && owner instanceof NotifyObjectRemote && owner.isBasedOn("ISNOTIFYOBJECT")
				&& owner.getLong("NOTIFYOBJECTID") == this.getLong("NOTIFYOBJECTID")) {
			NotifyObjectRemote no = (NotifyObjectRemote) owner;
			no.modify();
		}
	}
}
