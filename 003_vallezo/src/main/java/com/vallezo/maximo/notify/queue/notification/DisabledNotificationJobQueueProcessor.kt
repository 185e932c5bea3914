/*
 * Fills the notification job queue processor role with hooks that do nothing. Startup always
 * reports success, and shutdown counts as finished once started is false.
 */
package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.queue.AbstractQueueProcessor
import com.vallezo.maximo.notify.util.NotifyConstants

/** Notification job queue processor that does no work. */

class DisabledNotificationJobQueueProcessor : AbstractQueueProcessor(NotifyConstants.INFORMER_NRQP_LOGGER), NotificationJobQueueProcessor {

    override fun process() {}

    override fun performStartup(): Boolean {
        return true
    }

    override fun performShutdown() {}

    override fun performProcess() {}

    override fun determineShutdown(): Boolean {
        return !started
    }

}
