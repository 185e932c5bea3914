/*
 * Serializable key that names a catalog and revision. Its getters look the catalog up in the
 * listener manager's catalog cache on each call, so notify id and object name come from whatever
 * that cache returns.
 */
package com.vallezo.maximo.notify.queue.catalog;

import com.vallezo.maximo.notify.NotificationEventListenerManager;
import com.vallezo.maximo.notify.util.CachedCatalog;

import java.io.Serializable;
import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

import psdi.util.MXException;

public class CatalogJobSpec implements Serializable {
    private static final long serialVersionUID = 2L;
    public final long catalogId;
    public final long revision;

    /**
     * Kept equal to catalogId by the constructor, for callers still reading the lower-case name.
     */
    @Deprecated
    public final long catalogid;

    public CatalogJobSpec(long catalogId, long revision) {
        this.catalogId = catalogId;
        this.catalogid = this.catalogId;
        this.revision = revision;
    }

    @NotNull
    public CachedCatalog getCatalogInfo() throws MXException, RemoteException {
        return NotificationEventListenerManager.CatalogCache.getCatalogOrThrow(catalogId, revision);
    }

    public long getNotifyId() throws MXException, RemoteException {
        return getCatalogInfo().notifyId;
    }

    public String getCatalogObjectName() throws MXException, RemoteException {
        return getCatalogInfo().objectName;
    }
}
