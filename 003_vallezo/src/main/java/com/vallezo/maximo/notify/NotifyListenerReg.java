/*
 * A record class that stamps UPDATEDATE with the server's current date on every save, before the
 * normal save runs.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

public class NotifyListenerReg extends Mbo {
	public NotifyListenerReg(MboSet ms) throws RemoteException {
		super(ms);
	}
	@Override
	protected void save() throws MXException, RemoteException {
		super.setValue("UPDATEDATE", MXServer.getMXServer().getDate());
		super.save();
	}
	
}
