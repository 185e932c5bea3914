package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * Adds no behaviour beyond Mbo; DeviceAttributeSet creates its instances.
 */
public class DeviceAttribute extends Mbo {
    /**
	 * The invokes the parent class's contructor.<br/>
	 * Creates a new instance of DeviceAttribute.
	 * 
	 * @param ms  The MboSet that this object is created in.
	 * @throws RemoteException if anything happens in the network or server.
	 */
	public DeviceAttribute(MboSet ms) throws RemoteException {
		super(ms);
	}
}
