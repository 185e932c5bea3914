/*
 * Picks the push queue processor class from the "informer.push.queue.QueueProcessor" property,
 * starting each commissioned instance and shutting down a decommissioned one; caching is
 * permitted, eventual rollover is not.
 */
package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.classloader.ChangeableClassAccessor
import com.vallezo.maximo.notify.util.PropUtil

class PushQueueProcessorContainer:
    ChangeableClassAccessor<PushJobQueueProcessor>("PushQueueProcessor") {

    /**
     * When the property is absent or its string value is null, the disabled processor class is
     * used instead.
     */
    override fun getClassName(): String =
        PropUtil.getProp("informer.push.queue.QueueProcessor")?.asString() ?:
            DisabledPushJobQueueProcessor::class.java.name

    override fun commission(newInstance: PushJobQueueProcessor) {
        newInstance.startup()
    }

    override fun decommission(oldInstance: PushJobQueueProcessor) {
        oldInstance.shutdown()
    }

    override fun permitEventualRollover(): Boolean = false

    override fun permitCaching(): Boolean = true
}
