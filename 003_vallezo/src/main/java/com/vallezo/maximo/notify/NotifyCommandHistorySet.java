/*
 * Set class that makes the framework build NotifyCommandHistory rows, so each added row gets its
 * execution date and that field stays read-only.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class NotifyCommandHistorySet extends MboSet {

	public NotifyCommandHistorySet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new NotifyCommandHistory(ms);
	}
}
