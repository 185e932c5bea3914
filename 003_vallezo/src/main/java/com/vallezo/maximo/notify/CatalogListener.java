/*
 * Maximo business object for a catalog listener row. It takes its catalog id from an owning
 * catalog and requires an object name plus either a where clause or a relationship. Whenever it is
 * added, deleted or modified, it marks the owning catalog modified.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class CatalogListener extends Mbo {

	public CatalogListener(MboSet ms) throws RemoteException {
		super(ms);
	}

	@Override
	public void add() throws MXException, RemoteException {
		super.add();
		MboRemote owner = getOwner();
		if(owner != null && owner.isBasedOn("ISCATALOG")){
			setValue("CATALOGID", owner.getUniqueIDValue());
		}
		// Calling modify after add makes the owning catalog count as changed too.
		this.modify();
	}

	@Override
	public void init() throws MXException {
		super.init();
		// OBJECTNAME is required; without it RELATIONSHIP and WHERECLAUSE are read-only.
		try {
			this.setFieldFlag("OBJECTNAME", MboConstants.REQUIRED, true);
			if(this.isNull("OBJECTNAME")){
				this.setFieldFlag(new String[]{"RELATIONSHIP","WHERECLAUSE"}, MboConstants.READONLY, true);				
			}
		} catch (RemoteException e) {}
	}

	@Override
	protected void save() throws MXException, RemoteException {
		// Saving is refused with the whererelreq message unless at least one of WHERECLAUSE and
		// RELATIONSHIP is set.
		if(!this.isNull("WHERECLAUSE") || !this.isNull("RELATIONSHIP")){
			super.save();
			return;
		}
		throw new MXApplicationException("informer","whererelreq");
	}

	@Override
	public void delete(long accessModifier) throws RemoteException, MXException {
		super.delete(accessModifier);
		this.modify();
	}

	@Override
	public void modify() throws MXException, RemoteException {
		super.modify();
		MboRemote owner = getOwner();
		// Propagation needs the owner to be a catalog whose CATALOGID matches this row's.
		if(owner != null && owner instanceof CatalogRemote && owner.isBasedOn("ISCATALOG") && 
				owner.getLong("CATALOGID") == this.getLong("CATALOGID")){
			((CatalogRemote)owner).modify();
			owner.setModified(true);
		}
		this.setModified(true);
	}
}
