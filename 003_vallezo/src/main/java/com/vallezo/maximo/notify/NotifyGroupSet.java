/*
 * Set factory that creates each record as a NotifyGroup, giving group records their owner linking
 * and cascading delete.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class NotifyGroupSet extends MboSet {

	public NotifyGroupSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new NotifyGroup(ms);
	}

}
