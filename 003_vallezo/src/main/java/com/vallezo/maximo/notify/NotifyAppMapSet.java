/*
 * Set class that makes the framework build NotifyAppMap instances, so every added row goes through
 * that class's owner check and NOTIFYID assignment.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class NotifyAppMapSet extends MboSet {

	private static final long serialVersionUID = -4686760986515601995L;

	public NotifyAppMapSet(MboServerInterface ms)
			throws RemoteException {
		super(ms);
	}
	@Override
	protected Mbo getMboInstance(MboSet mboSet) throws MXException, RemoteException {
		return new NotifyAppMap(mboSet);
	}

}
