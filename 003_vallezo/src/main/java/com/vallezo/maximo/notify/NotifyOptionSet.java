/*
 * A set class whose factory method creates a NotifyOption for each row it loads or adds.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class NotifyOptionSet extends MboSet {

	public NotifyOptionSet(MboServerInterface ms) throws RemoteException
			{
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
			{
		return new NotifyOption(ms);
	}

}
