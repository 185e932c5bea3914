/*
 * Remote interface for the user notification operations that callers reach over RMI: looking up
 * the target record, sending push messages and marking for refresh.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface UserNotificationRemote extends MboRemote {
    public MboRemote getMainObject() throws RemoteException, MXException;
    public void sendPushMessage() throws RemoteException, MXException;

    public void sendPushMessage( long queueId ) throws RemoteException, MXException;

    public void markForRefresh( long refreshQueueId ) throws RemoteException, MXException;
}
