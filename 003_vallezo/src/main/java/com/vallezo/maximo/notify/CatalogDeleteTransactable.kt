/*
 * Delete transaction for a catalog. At construction it resolves the notification number; at delete
 * time it queues removal of the related data, preload, device, tracking, resource and session
 * rows. After the database commit it asks the job dispatcher to cancel work tied to the catalog
 * id. The cached number has to exist before initializeDeleteRelatedMbos runs, because the
 * session-catalog filter is built from it.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.queue.catalog.EvalContext
import com.vallezo.maximo.notify.queue.catalog.JobConfig

import psdi.mbo.MboConstants
import psdi.mbo.MboRemote
import psdi.mbo.SqlFormat
import psdi.txn.MXTransaction

class CatalogDeleteTransactable(mbo: Catalog) : DeleteTransactable<Catalog>(mbo) {
    /**
     * The `notify#` is cached at construction, taken from the nearest `ISNOTIFY` owner
     * or else from the `NOTIFY` mboset.
     */
    private val notifyNum: String

    init {
        // The loop checks only owners, never the catalog itself. If no ISNOTIFY owner is found,
        // topNotify ends as null and the first NOTIFY mbo supplies the number.
        var topNotify: MboRemote? = mbo as MboRemote
        do {
            topNotify = topNotify?.owner
        } while (topNotify != null && !topNotify.isBasedOn("ISNOTIFY"))
        notifyNum = topNotify?.getString("NOTIFYNUM")
                ?: mbo.getMboSet("NOTIFY").getMbo(0).getString("NOTIFYNUM")
        // A null number fails here with IllegalStateException, before any related delete is set
        // up.
        check(notifyNum != null)
    }
    override fun initializeDeleteRelatedMbos() {
        super.initializeDeleteRelatedMbos()
        addDeleteRelatedMbos("CATALOGDATA", MboConstants.NOACCESSCHECK)
        addDeleteRelatedMbos("CATPRELOAD", MboConstants.NOACCESSCHECK)
        addDeleteRelatedMbos("CATALOGDEVICE", MboConstants.NOACCESSCHECK)
        addDeleteRelatedMbos("ISRETRIEVALTRACKING", "catalogid = :catalogid", MboConstants.NOACCESSCHECK)
        addDeleteRelatedMbos("ISNOTIFYRESOURCE",
                "resourcetype = 'CATALOG' AND notifyid = :notifyid AND name = :catalog",
                MboConstants.NOACCESSCHECK)
        addDeleteRelatedMbos("ISTRACKING", "catalogid = :catalogid", MboConstants.NOACCESSCHECK)
        // The notification number is bound as a typed parameter for ISSESSIONCATALOG.NOTIFYNUM,
        // and :catalog is filled from the catalog mbo.
        val sf = SqlFormat(parentMbo, "catalog = :catalog and notifynum = :1")
        sf.setObject(1, "ISSESSIONCATALOG", "NOTIFYNUM", notifyNum)
        addDeleteRelatedMbos("ISSESSIONCATALOG", sf.format(), MboConstants.NOACCESSCHECK)
    }

    override fun fireEventsAfterDBCommit(transaction: MXTransaction?) {
        super.fireEventsAfterDBCommit(transaction)
        // This runs only after the commit, so a rolled-back delete never reaches the dispatcher.
        JobConfig.getJobDispatcher().cancelBefore(EvalContext(), parentMbo.getLong("CATALOGID"))
    }
}
