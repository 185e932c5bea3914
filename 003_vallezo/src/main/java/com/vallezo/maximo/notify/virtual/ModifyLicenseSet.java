package com.vallezo.maximo.notify.virtual;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/**
 this is just a dummy mboset class to exist as a virtual set
  */
public class ModifyLicenseSet extends NonPersistentMboSet 
{

	private static final long serialVersionUID = 2007230788032595439L;

	public ModifyLicenseSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}
	
	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		// Every row of this set is a ModifyLicense. The set has no query or storage of its own.
		return new ModifyLicense(ms);
	}

}
