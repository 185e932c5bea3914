/*
 * Set class that makes the framework build NotifyCommandLink instances, so each row it adds or
 * loads gets that class's NOTIFYID defaulting and ISANONYMOUS locking.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * This is the set representing notification command links.
 */
public class NotifyCommandLinkSet extends MboSet {
	private static final long serialVersionUID = 8023858899883372077L;

	public NotifyCommandLinkSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}
	
	protected Mbo getMboInstance(MboSet mboSet) throws MXException,RemoteException {
		return new NotifyCommandLink(mboSet);
	}
}
