package com.vallezo.maximo.notify.filter;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Returning true lets the event through. FilterChain stops at the first false.
 */
public interface EventFilter {

	/**
	 * @brief Should check whether the given mbo should be processed. 
	 */
	public boolean filterEvent(MboRemote mbo) throws RemoteException, MXException;
}
