/*
 * Represents one failed notification job row, with a retry flag that starts false, lives only in
 * memory, and is read by MonitorNotificationQueueDetailSet.execute to reset that job.
 */
package com.vallezo.maximo.notify.virtual

import java.rmi.RemoteException

import psdi.mbo.MboSet
import psdi.mbo.NonPersistentMbo

class MonitorNotificationQueueDetail(ms: MboSet) : NonPersistentMbo(ms), MonitorQueueDetailRemote {

    private var retry: Boolean = false

    @Throws(RemoteException::class)
    override fun retry(state: Boolean) {
        retry = state
    }

    @Throws(RemoteException::class)
    override fun toBeRetried(): Boolean {
        return retry
    }

}
