package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class DeviceLogSet extends MboSet {

    /**
	 * The invokes the parent class's contructor.<br/>
	 * Creates a new instance of DeviceLogSet.
	 * 
	 * @param ms  The MboServerInterface that this object is created in.
	 * @throws RemoteException if anything happens in the network or server.
	 */
	public DeviceLogSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	/* (non-Javadoc)
	 * @see psdi.mbo.MboSet#getMboInstance(psdi.mbo.MboSet)
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		// Every record in this set is created as a DeviceLog.
		return new DeviceLog(ms);
	}
}
