/*
 * Row of the catalog-queue error monitor that carries a per-row retry flag, set through retry and
 * read back by the owning set's execute.
 */
package com.vallezo.maximo.notify.virtual

import psdi.mbo.MboSet
import psdi.mbo.NonPersistentMbo
import java.rmi.RemoteException

internal class MonitorCatalogQueueDetail(ms: MboSet) : NonPersistentMbo(ms),
    MonitorQueueDetailRemote {

    private var retry = false

    @Throws(RemoteException::class)
    override fun retry(state: Boolean) {
        retry = state
    }

    @Throws(RemoteException::class)
    override fun toBeRetried(): Boolean {
        return retry
    }

}
