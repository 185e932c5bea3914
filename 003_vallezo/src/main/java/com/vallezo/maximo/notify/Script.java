/*
 * A plain record object with no behavior beyond the base Mbo.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class Script extends Mbo {

	public Script(MboSet ms) throws RemoteException {
		super(ms);
	}
}
