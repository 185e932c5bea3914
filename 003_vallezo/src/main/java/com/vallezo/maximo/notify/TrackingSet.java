/*
 * A record set that builds each member as a Tracking and is exposed through TrackingSetRemote.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class TrackingSet extends MboSet implements TrackingSetRemote {

	public TrackingSet(MboServerInterface ms) throws RemoteException {
		super(ms);

	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Tracking(ms);
	}

}
