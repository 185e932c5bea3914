/*
 * A set class whose factory method creates a NotifySequence for each row it loads or adds, with no
 * other custom behaviour.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class NotifySequenceSet extends MboSet {
	private static final long serialVersionUID = -4686760986515601995L;

	public NotifySequenceSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet mboSet) throws MXException, RemoteException {
		return new NotifySequence(mboSet);
	}

}
