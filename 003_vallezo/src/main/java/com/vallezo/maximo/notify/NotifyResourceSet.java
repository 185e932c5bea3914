/*
 * A set class whose factory method creates a NotifyResource for each row it loads or adds.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class NotifyResourceSet extends MboSet {
	public NotifyResourceSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new NotifyResource(ms);
	}
}
