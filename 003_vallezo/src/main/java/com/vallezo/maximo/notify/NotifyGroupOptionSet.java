/*
 * Set factory that creates each record as a NotifyGroupOption, so group options get that class's
 * behavior.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class NotifyGroupOptionSet extends MboSet {

	public NotifyGroupOptionSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new NotifyGroupOption(ms);
	}

}
