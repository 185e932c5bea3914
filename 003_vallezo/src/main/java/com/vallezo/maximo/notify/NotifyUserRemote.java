/*
 * Declares the calls a notification user record offers beyond MboRemote; each can throw
 * RemoteException, so callers reach the record through Maximo's remote interface.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote contract for NotifyUser.
 */
public interface NotifyUserRemote extends MboRemote {

	public boolean isNotificationsActive() throws RemoteException;

	public boolean refreshNotifications(long refreshQueueId) throws MXException, RemoteException;

	public void markForRefresh() throws RemoteException, MXException;

	public void sendPushMessage() throws RemoteException, MXException;

	/**
	 * Overload of sendPushMessage that takes a queue id, which the form above lacks.
	 */
	public void sendPushMessage(long queueid) throws RemoteException, MXException;

	public void sendAppLink(String deployURL) throws MXException, RemoteException;
}
