/*
 * A record set that builds each of its members as a RetrievalTracking object and adds no other
 * behavior to the base set.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class RetrievalTrackingSet extends MboSet {

	public RetrievalTrackingSet(MboServerInterface ms) throws RemoteException {
		super(ms);		
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new RetrievalTracking(ms);
	}
}
