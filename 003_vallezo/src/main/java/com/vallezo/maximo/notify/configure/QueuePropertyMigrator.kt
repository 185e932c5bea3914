/*
 * Converts the legacy queue and push-queue properties into one push-queue on/off value. The caller
 * supplies the property lookup, so the same rule works against any property source. A missing
 * property comes back as null and falls through to a default.
 */
package com.vallezo.maximo.notify.configure

import com.vallezo.maximo.notify.util.InformerLoggers
import com.vallezo.maximo.notify.util.InformerProp

object QueuePropertyMigrator {
    val logger = InformerLoggers.informerInstaller
    const val legacyQueueDoNotRun = "informer.queue.donotrun"
    const val legacyQueuePool = "informer.queue.pool"
    const val legacyPushQueueDoNotRun = "informer.push.queue.donotrun"
    const val legacyPushQueuePool = "informer.push.queue.pool"

    data class InstanceKey(val mxeName: String, val hostName: String?)

    // Either legacy "do not run" flag disables the push queue; otherwise a positive pool size enables it
    fun determineNewPushQProp(propAccessor: (String) -> InformerProp?): String {
        val oldNoRun = propAccessor(legacyQueueDoNotRun)
        /**
         * A missing flag counts as false.
         */
        val queueDoNotRun = oldNoRun?.asBoolean() ?: false

        val effectivePoolSize = if (queueDoNotRun) {
            0
        } else {
            val oldPushNoRun = propAccessor(legacyPushQueueDoNotRun)
            val pushQueueDoNotRun = oldPushNoRun?.asBoolean() ?: false
            if (pushQueueDoNotRun) {
                0
            } else {
                // The push-specific pool size takes precedence over the general pool size, and if
                // neither is set the default is 1. For example, with push pool unset and queue
                // pool 0 the size is 0, giving "0".
                propAccessor(legacyPushQueuePool)?.asInt()
                    ?: propAccessor(legacyQueuePool)?.asInt()
                    ?: 1
            }
        }

        return if (effectivePoolSize > 0) "1" else "0"
    }
}
