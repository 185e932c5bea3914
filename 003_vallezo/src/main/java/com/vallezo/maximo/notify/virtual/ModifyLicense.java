package com.vallezo.maximo.notify.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;

/**
	this is just a dummy mbo class to exist as a virtual license.
  */
public class ModifyLicense extends NonPersistentMbo
{
	private static final long serialVersionUID = 8450771286040125820L;

	/**
	 * Holds no fields or logic. Rows live only in memory.
	 */
	public ModifyLicense(MboSet ms) throws RemoteException 
	{
		super(ms);
	}

}
