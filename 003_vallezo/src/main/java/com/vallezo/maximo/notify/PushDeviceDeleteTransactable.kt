/*
 * Deletes a push device and, after the commit, discards the push queue jobs queued for it.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.push.PushQueueRepo
import psdi.txn.MXTransaction

class PushDeviceDeleteTransactable(mbo: PushDevice):DeleteTransactable<PushDevice>(mbo) {

    override fun fireEventsAfterDBCommit(transaction: MXTransaction?) {
        super.fireEventsAfterDBCommit(transaction)
        PushQueueRepo.discardJobsForPushDevice(parentMbo)
    }
}
