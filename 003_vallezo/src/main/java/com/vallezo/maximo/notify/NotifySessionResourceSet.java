package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * psdi.mbo.MboSet extension to represent resources that can be downloaded.
 */
public class NotifySessionResourceSet extends MboSet {
	/**
	 * 
	 * @param ms the MboServerInterface
	 * @throws RemoteException if there is a problem with EJBs
	 */
	public NotifySessionResourceSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		// Every row of this set is a NotifySessionResource, so its add() owner linking applies
		// here.
		return new NotifySessionResource(ms);
	}
}
