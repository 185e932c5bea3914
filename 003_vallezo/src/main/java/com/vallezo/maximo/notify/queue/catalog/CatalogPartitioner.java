package com.vallezo.maximo.notify.queue.catalog;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Strategy that derives a partition key from a record and reports whether it can apply to a given
 * object name.
 */
public interface CatalogPartitioner {
    public String determineCatalogPartition(@NotNull MboRemote mbo) throws RemoteException, MXException;

    public boolean validForObject(@NotNull String objectName) throws RemoteException, MXException;
}
