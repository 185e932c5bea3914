/*
 * A remote interface exposing the session-linking methods that NotifyResource implements.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Additional methods required for the NotifyResource MBO
 *
 */
public interface NotifyResourceRemote extends MboRemote {
	public void addToSession(String sessionId) throws RemoteException, MXException;
	
	public void removeFromSession(String sessionId) throws RemoteException, MXException;
}
