/*
 * Set whose factory method creates each record as a NotifyLicense, so rows loaded or added through
 * it are of that class.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class NotifyLicenseSet extends MboSet {

	private static final long serialVersionUID = -3787231207731072324L;

	public NotifyLicenseSet(MboServerInterface mboServerInterface) throws RemoteException {
		super(mboServerInterface);
	}

	@Override
	protected Mbo getMboInstance(MboSet mboSet) throws MXException, RemoteException {
		return new NotifyLicense(mboSet);
	}

}
