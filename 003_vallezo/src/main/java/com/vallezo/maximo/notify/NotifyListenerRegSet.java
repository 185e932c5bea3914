/*
 * A set class whose factory method turns each row it loads or adds into a NotifyListenerReg, so
 * saves get the update-date stamp.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class NotifyListenerRegSet extends MboSet {
	public NotifyListenerRegSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new NotifyListenerReg(ms);
	}
	
}
