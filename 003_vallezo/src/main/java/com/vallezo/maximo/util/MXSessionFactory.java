/*
 * Returns MXSession objects, each getter preferring a session injected by its setter over the
 * MXSession static call of the same name; passing null to a setter restores that default.
 */
package com.vallezo.maximo.util;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.util.MXSession;

public class MXSessionFactory {
	
	private static MXSession session = null;
	/**
	 * Kept apart from session, so getNewSession can be overridden without changing what getSession
	 * returns.
	 */
	private static MXSession newSession = null;
	
	public static MXSession getSession() throws RemoteException, MXException {
		if(session == null) {
			return MXSession.getSession();
		} else {
			return session;
		}
	}
	
	public static MXSession getNewSession() throws RemoteException, MXException {
		if(newSession == null) {
			return MXSession.getNewSession();
		} else {
			return newSession;
		}
	}
	
	public static void setSession(MXSession session) {
		MXSessionFactory.session = session;
	}
	
	public static void setNewSession(MXSession newSession) {
		MXSessionFactory.newSession = newSession;
	}
}
