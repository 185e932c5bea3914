/*
 * Remote access to a session resource's read position.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

@SuppressWarnings("javadoc")

/**
 * Remote actions and attributes for a NotifySessionResource
 */
public interface NotifySessionResourceRemote extends MboRemote {

	/**
	 * Byte offset into the decoded resource data where the next fragment starts.
	 */
	public abstract long getOffset() throws RemoteException, MXException;

	public abstract void setOffset(long offset) throws RemoteException,
			MXException;

}
