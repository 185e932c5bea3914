/*
 * Deletes a notify profile together with its dependent records, then clears its queued work after
 * the commit. Dependent records are registered as relationship names, or as object names with
 * where clauses, and all of them skip access checks. Once the commit is done, notification,
 * catalog and push queue jobs tied to the profile are discarded.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.push.PushQueueRepo
import com.vallezo.maximo.notify.queue.catalog.CatalogJobRepo
import com.vallezo.maximo.notify.queue.notification.NotificationJobRepo
import com.vallezo.maximo.notify.util.MboUtil
import psdi.mbo.MboConstants
import psdi.mbo.SqlFormat
import psdi.txn.MXTransaction

class NotifyDeleteTransactable(mbo: Notify) : DeleteTransactable<Notify>(mbo) {

    override fun initializeDeleteRelatedMbos() {
        super.initializeDeleteRelatedMbos()
        addDeleteRelatedMbos("TRACKINGSUMMARY", MboConstants.NOACCESSCHECK)
        addDeleteRelatedMbos("NOTIFYCOMMANDLOG", MboConstants.NOACCESSCHECK)
        // The where clauses bind :notifyid and :notifynum from the profile being deleted.
        addDeleteRelatedMbos("ISCOMMANDHISTORY", "notifyid = :notifyid", MboConstants.NOACCESSCHECK)
        addDeleteRelatedMbos("ISDEVICEATTRIBUTE", "notifynum = :notifynum", MboConstants.NOACCESSCHECK)
        // Only tracking rows that belong to neither a catalog nor a device are deleted with the
        // profile.
        addDeleteRelatedMbos("ISTRACKING", "notifyid = :notifyid and catalogid is null and deviceid is null", MboConstants.NOACCESSCHECK)
    }

    /**
     * This runs only after a successful commit, so a rolled-back delete leaves the queued jobs in
     * place.
     */
    override fun fireEventsAfterDBCommit(transaction: MXTransaction?) {
        super.fireEventsAfterDBCommit(transaction)
        NotificationJobRepo.discardJobsForProfile(parentMbo.getLong("NOTIFYID"))
        // Catalog ids are looked up with the profile's user info, and each id gets its own discard
        // call.
        val allCatalogIds = MboUtil.collectUniqueIds(parentMbo.userInfo, "ISCATALOG", SqlFormat(parentMbo, "notifyid = :notifyid").format())
        for (catalogId in allCatalogIds)
            CatalogJobRepo.discardJobsForCatalog(catalogId)
        PushQueueRepo.discardJobsFor(parentMbo)
    }

}
