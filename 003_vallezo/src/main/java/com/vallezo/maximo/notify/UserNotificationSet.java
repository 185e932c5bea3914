/*
 * Maximo set whose getMboInstance makes every record it creates a UserNotification, so the
 * soft-delete and sequence rules apply to each one.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class UserNotificationSet extends MboSet {

    private static final long serialVersionUID = -4945530825798055709L;

    public UserNotificationSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet mboSet) throws MXException, RemoteException {
        return new UserNotification(mboSet);
    }

}
