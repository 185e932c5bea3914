/*
 * Business object linking a notification to a command. add() fills NOTIFYID from an ISNOTIFY
 * owner. init() makes ISANONYMOUS read-only when that owner does not allow anonymous access.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * This Mbo links notifications to post-processing actions.
 */
public class NotifyCommandLink extends Mbo {
	private static final long serialVersionUID = -8257865439410884039L;

	/**
	 * Constructor.
	 * 
	 * @param ms
	 * @throws RemoteException
	 */
	public NotifyCommandLink(MboSet ms) throws RemoteException {
		super(ms);
	}

	@Override
	public void add() throws RemoteException, MXException {
		super.add();
		// Rows added under any other owner keep NOTIFYID unset instead of failing.
		if (this.getOwner() != null && this.getOwner().getName().equals("ISNOTIFY")) {
			this.setValue("NOTIFYID", this.getOwner().getUniqueIDValue());
		}
	}
	
	public void init() throws MXException {
		super.init();
		// A RemoteException while reading the owner is swallowed, and ISANONYMOUS then stays
		// editable.
		try {
			// if no anonymous access...
			if (this.getOwner() != null && this.getOwner().isBasedOn("ISNOTIFY") && !this.getOwner().getBoolean("ANONYMOUSACCESS")) {
				this.setFieldFlag("ISANONYMOUS", MboConstants.READONLY, true);
			}
		} catch (RemoteException r) {
			// do nothing
		}
	}
}
