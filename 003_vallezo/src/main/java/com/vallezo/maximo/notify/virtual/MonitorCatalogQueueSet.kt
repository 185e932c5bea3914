/*
 * Builds a one-row summary of the catalog job queue from CatalogJobRepo.totalCounts. It shows
 * totals by state and, when admin mode is on, a localized warning message. Any failure while
 * filling the row surfaces as InformerEvalException.
 */
package com.vallezo.maximo.notify.virtual

import com.vallezo.maximo.notify.err.InformerEvalException
import com.vallezo.maximo.notify.queue.catalog.CatalogJobRepo
import psdi.mbo.Mbo
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet
import psdi.mbo.NonPersistentMboSet
import psdi.mbo.custapp.NonPersistentCustomMbo
import psdi.server.MXServer
import psdi.util.MXException
import java.rmi.RemoteException

class MonitorCatalogQueueSet @Throws(RemoteException::class) constructor(ms: MboServerInterface) : NonPersistentMboSet(ms) {

    private val catalogJobRepo: CatalogJobRepo = CatalogJobRepo

    @Throws(MXException::class, RemoteException::class)
    override fun getMboInstance(set: MboSet): Mbo {
        return NonPersistentCustomMbo(set)
    }

    @Throws(RemoteException::class, MXException::class)
    override fun init() {
        super.init()

        // The row is added before the try block, so it exists before any count is read.
        val mbo = add()

        try {

            val counts = catalogJobRepo.totalCounts()

            // LASTDATEADDED is written only when the repository reports a date, otherwise the
            // field stays empty.
            counts.lastAdded?.also {
                mbo.setValue("LASTDATEADDED", it)
            }
            mbo.setValue("TOTALCOUNT", counts.countTotal)
            mbo.setValue("ACTIVECOUNT", counts.countActive)
            mbo.setValue("ERRORCOUNT", counts.countError)
            mbo.setValue("PRELOADCOUNT", counts.countPreload)
            mbo.setValue("INITCOUNT", counts.countInit)
            mbo.setValue("RECONCILECOUNT", counts.countReconcile)

            if (MXServer.getMXServer().isAdminModeOn(true)) {
                // The warning text is looked up in the message cache under group informer and key
                // adminModeWarning.
                val msg = MXServer.getMXServer().maxMessageCache.getMessage("informer", "adminModeWarning").message
                mbo.setValue("ADMINWARNING", msg)
            }

        } catch (e: Exception) {
            // This catch also covers MXException, so even framework errors reach the caller
            // wrapped.
            throw InformerEvalException("Catalog Queue Monitor", "Initialization failed", e)
        }
    }

}
