/*
 * Remote interface for checking and editing the profile names a device belongs to; Device stores
 * them as a cached, pipe-joined PROFILES value.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface DeviceRemote extends MboRemote {
    boolean profileListContains(@NotNull String profileName) throws RemoteException, MXException;

    boolean profileListAdd(@NotNull String profileName) throws RemoteException, MXException;

    boolean profileListRemove(@NotNull String profileName) throws RemoteException, MXException;
}
