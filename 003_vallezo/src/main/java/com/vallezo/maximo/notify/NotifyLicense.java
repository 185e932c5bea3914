/*
 * Plain license record with no behavior beyond the base Mbo.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class NotifyLicense extends Mbo {

	private static final long serialVersionUID = -9053523453142520711L;

	public NotifyLicense(MboSet ms) throws RemoteException {
		super(ms);
	}

}
