package com.vallezo.maximo.notify.queue

import com.vallezo.maximo.notify.push.PushQueueManager
import com.vallezo.maximo.notify.queue.catalog.JobConfig
import com.vallezo.maximo.notify.queue.notification.NotificationJobManager
import psdi.mbo.MaximoCache
import java.util.concurrent.TimeUnit

/**
 * Registered with Maximo's cache manager; a reload restarts local queue processors and not cached
 * data.
 */
class QueueProcessorsCache : MaximoCache {

    private val notificationJobManager = NotificationJobManager
    private val pushQueueManager = PushQueueManager

    companion object {
        const val QUEUE_PROCESSORS_CACHE_NAME = "INFPROCS"
    }

    enum class QueueType {
        NOTIFICATION,
        CATALOG,
        PUSH,
        ALL
    }

    override fun init() {
    }

    /**
     * @return the name of the cache, used to identify it within the Maximo cache manager.
     */
    override fun getName(): String {
        // Must match QUEUE_PROCESSORS_CACHE_NAME.
        return "INFPROCS"
    }

    /**
     * Reloads all local queue processors.
     */
    override fun reload() {
        queueReload(QueueType.ALL)
    }

    /**
     * This function reloads the local instance of the specified queue processor.
     * NOTE:  This does not notify other nodes in the cluster for processing.
     * @param type string. NOTIFICATION, CATALOG or PUSH; anything else reloads all.
     */
    override fun reload(type: String?) {
        // Matches the enum names exactly and case-sensitively, so null, "ALL", lowercase or
        // unknown text reloads every queue.
        when (type) {
            QueueType.NOTIFICATION.toString() -> queueReload(QueueType.NOTIFICATION)
            QueueType.CATALOG.toString() -> queueReload(QueueType.CATALOG)
            QueueType.PUSH.toString() -> queueReload(QueueType.PUSH)
            else -> queueReload(QueueType.ALL)
        }
    }

    /**
     * This function reloads the local instance of the specified queue processor.
     * NOTE:  This does not notify other nodes in the cluster for processing.
     * @param type enum. notification, catalog, push, or all.
     */
    private fun queueReload(type: QueueType) {
        when (type) {
            QueueType.NOTIFICATION -> {
                // shutDown gets a 10-second limit before startUp runs again.
                notificationJobManager.shutDown(10, TimeUnit.SECONDS)
                notificationJobManager.startUp()
            }
            QueueType.CATALOG -> {
                // The dispatcher is looked up from JobConfig on every reload and not kept in a
                // field.
                val jobDispatcherInstance = JobConfig.getInstance().jobDispatcherInstance
                jobDispatcherInstance.shutDown(10, TimeUnit.SECONDS)
                jobDispatcherInstance.startUp()
            }
            QueueType.PUSH -> {
                pushQueueManager.shutDown(10, TimeUnit.SECONDS)
                pushQueueManager.startUp()
            }
            QueueType.ALL -> {
                // Runs notification, catalog, then push, so an exception in one skips the queues
                // after it.
                queueReload(QueueType.NOTIFICATION)
                queueReload(QueueType.CATALOG)
                queueReload(QueueType.PUSH)
            }
        }
    }
}
