package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class DeviceInstrumentHistory extends Mbo {
    private static final long serialVersionUID = -3661997419562848731L;

	/**
	 * The invokes the parent class's contructor.<br/>
	 * Creates a new instance of DeviceInstrumentHistory.
	 * 
	 * @param ms  The MboSet that this object is created in.
	 * @throws RemoteException if anything happens in the network or server.
	 */
	public DeviceInstrumentHistory(MboSet ms) throws RemoteException {
		super(ms);
	}
	
	@Override
    public void add() throws RemoteException, MXException {
		super.add();
		// Only when added under a device are its current readings copied as a snapshot; otherwise
		// these fields keep their defaults.
		if (getOwner() != null && getOwner().isBasedOn("ISDEVICE")) {
			MboRemote owner = getOwner();
			// DEVICEID links the snapshot to the owning device's unique id.
			setValue("DEVICEID", getOwner().getUniqueIDValue());
			setValue("ALTITUDE", owner.getDouble("ALTITUDE"));
			setValue("BATTERYLEVEL", owner.getInt("BATTERYLEVEL"));
			setValue("HACCURACY", owner.getDouble("HACCURACY"));
			setValue("HEADING", owner.getDouble("HEADING"));
			setValue("LATITUDE", owner.getDouble("LATITUDE"));
			setValue("LONGITUDE", owner.getDouble("LONGITUDE"));
			setValue("SPEED", owner.getDouble("SPEED"));
			setValue("VACCURACY", owner.getDouble("VACCURACY"));
			setValue("TIMESTAMPREADING", owner.getDate("TIMESTAMPREADING"));
		}
    }
}
