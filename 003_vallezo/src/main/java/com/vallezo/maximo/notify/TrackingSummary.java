/*
 * A plain record object that adds no behavior beyond the base Mbo.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class TrackingSummary extends Mbo {

	public TrackingSummary(MboSet ms) throws RemoteException {
		super(ms);
	}
}
