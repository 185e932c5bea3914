package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * One retrieval of a notification or catalog by a device (ISRETRIEVALTRACKING).
 */
public class RetrievalTracking extends Mbo {

	public RetrievalTracking(MboSet ms) throws RemoteException {
		super(ms);
	}
}
