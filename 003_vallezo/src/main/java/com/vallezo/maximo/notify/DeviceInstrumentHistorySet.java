package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class DeviceInstrumentHistorySet extends MboSet {
	private static final long serialVersionUID = -3105902601033050644L;

	/**
	 * The invokes the parent class's contructor.<br/>
	 * Creates a new instance of DeviceInstrumentHistorySet.
	 * 
	 * @param ms  The MboServerInterface that this object is created in.
	 * @throws RemoteException if anything happens in the network or server.
	 */
	public DeviceInstrumentHistorySet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}
	
	/* (non-Javadoc)
	 * @see psdi.mbo.MboSet#getMboInstance(psdi.mbo.MboSet)
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		// Every record in this set is created as a DeviceInstrumentHistory, so its add copies
		// device readings.
		return new DeviceInstrumentHistory(ms);
	}
}
