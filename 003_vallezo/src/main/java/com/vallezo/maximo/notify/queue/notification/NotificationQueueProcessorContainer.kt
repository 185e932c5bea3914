/*
 * Supplies the notification queue processor to a changeable class accessor. The implementing class
 * name comes from a property, and the disabled processor is the fallback when that lookup yields
 * null. Each new instance is started when commissioned, and each old one is shut down when
 * decommissioned.
 */
package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.classloader.ChangeableClassAccessor
import com.vallezo.maximo.notify.util.PropUtil

class NotificationQueueProcessorContainer :
    ChangeableClassAccessor<NotificationJobQueueProcessor>("NotificationQueueProcessor") {

    override fun getClassName(): String {
        return PropUtil.getProp("informer.notification.queue.QueueProcessor")?.asString()
            ?: DisabledNotificationJobQueueProcessor::class.java.name
    }

    override fun commission(newInstance: NotificationJobQueueProcessor) {
        newInstance.startup()
    }

    override fun decommission(oldInstance: NotificationJobQueueProcessor) {
        oldInstance.shutdown()
    }

    override fun permitEventualRollover(): Boolean {
        return false
    }

    override fun permitCaching(): Boolean {
        return true
    }
}
