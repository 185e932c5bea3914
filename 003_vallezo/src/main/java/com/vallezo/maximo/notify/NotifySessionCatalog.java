package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * psdi.mbo.Mbo extension that is used to manage catalogs that are available for
 * download through the publisher service.
 */
public class NotifySessionCatalog extends Mbo implements
		NotifySessionCatalogRemote {
	/**
	 * Generated serial version ID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Set up the instance, as required by psdi.mbo.Mbo.
	 * 
	 * @param ms
	 *            the MboSet that is the owner of this MBO
	 * @throws RemoteException
	 *             in case of networking issues
	 */
	public NotifySessionCatalog(MboSet ms) throws RemoteException {
		super(ms);
	}

	@Override
	public void initFieldFlagsOnMbo(String attributename) throws MXException {
		super.initFieldFlagsOnMbo(attributename);

		// Flag REQUIRED is set only on CATALOG and NOTIFYNUM; every other attribute keeps the default
		// flags.
		if ("CATALOG".equalsIgnoreCase(attributename)) {
			setFieldFlag(attributename, MboConstants.REQUIRED, true);
		} else if ("NOTIFYNUM".equalsIgnoreCase(attributename)) {
			setFieldFlag(attributename, MboConstants.REQUIRED, true);
		}
	}

	@Override
	public void add() throws MXException, RemoteException {
		super.add();

		MboRemote owner = this.getOwner();

		// SESSIONID is filled only when the row is added under a session. Otherwise the caller
		// must set it.
		if ((owner != null) && owner.isBasedOn("ISSESSION")) {
			this.setValue("SESSIONID", this.getOwner().getUniqueIDValue());
		}
	}

	@Override
	public void delete(long accessModifier) throws MXException, RemoteException {
		super.delete(accessModifier);

		// Page children are always reset-deleted with access modifier 0, whatever modifier the
		// caller passed.
		DeleteTransactable.resetDeleteAll(
				this.getMboSet("CATALOGPAGE"), 0L);
	}

	@Override
	public void undelete() throws MXException, RemoteException {
		super.undelete();

		this.getMboSet("CATALOGPAGE").undeleteAll();
	}
}
