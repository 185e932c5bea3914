/*
 * A record class for sequence rows that adds nothing to the base record behaviour.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class NotifySequence extends Mbo {
	private static final long serialVersionUID = -8375056116666014447L;
	
	public NotifySequence(MboSet ms) throws RemoteException {
		super(ms);
	}

}
