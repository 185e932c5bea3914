/*
 * Set class that makes the framework build NotificationObject instances, so every added row gets
 * that class's owner-id defaulting.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class NotificationObjectSet extends MboSet {

	private static final long serialVersionUID = -5096536969999529634L;

	public NotificationObjectSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}
	/**
	 * Called by the framework for each row it creates.
	 */
	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new NotificationObject(ms);
	}



}
