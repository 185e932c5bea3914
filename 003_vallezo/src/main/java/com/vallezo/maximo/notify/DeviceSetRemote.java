package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.security.SessionInfo;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * An interface for {@link DeviceSet}.
 */

public interface DeviceSetRemote extends MboSetRemote {
	/**
	 * Provide a data entry point for searching for a device.
	 * @param session the session information for the location.
	 * @return the unique id of the device.
	 * @throws RemoteException rmi exception
	 * @throws MXException exception
	 */
	public long addDevice(SessionInfo session) throws RemoteException, MXException;
	
	/**
	 * Attempts to find the device based on a given device serial number.
	 * 
	 * If a device does not exist for the serial number, then based on the
	 * value of the property <code>informer.update.serialnum.off</code>, 
	 * if the serial number is missing or different, update it.
	 * 
	 * @param deviceSerialNumber a device serial number to find the one unique
	 * device by.
	 * @param deviceName a device name that may match exactly one device.
	 * @param lastUserId the last user ID that might match the device if the
	 * device name matches more than one device.
	 * @return the device for the specified identifiers.
	 */
	public MboRemote getDeviceForIdentifiers(final String deviceSerialNumber,
			                                 final String deviceName,
			                                 final String lastUserId)
					throws RemoteException, MXException;
	
}
