package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.queue.AbstractQueueProcessor
import com.vallezo.maximo.notify.queue.QueueProcessorsMonitorRepo
import com.vallezo.maximo.notify.util.InformerProp
import com.vallezo.maximo.notify.util.InformerThreadGroup
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.PropUtil
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Notification Queue pool. Keeps pool of service queue processors to execute jobs */

class BulkByThreadNotificationJobQueueProcessor : AbstractQueueProcessor(NotifyConstants.INFORMER_NRQP_LOGGER), NotificationJobQueueProcessor {
    // constants for system properties
    private val legacyNotifyQueueDoNotRun = "informer.notify.queue.donotrun"
    private val legacyNotifyQueuePool = "informer.notify.queue.pool"

    /**
     * Processor counts per type, in the order user expansion, user refresh, notification.
     * performStartup destructures them in this same order.
     */
    data class NotificationPoolConfig(
        val numUserExpand: Int,
        val numUserRefresh: Int,
        val numNotification: Int
    )

    /**
     * Resolves the three pool sizes. If any legacy property is set, it takes over from
     * informer.queue.pool.notification and is rewritten into its comma form. A blank value, a
     * wrong argument count or any parse error gives one processor of each type.
     */
    fun getNotificationPool(): NotificationPoolConfig {
        val defaultNotificationConfig = NotificationPoolConfig(1, 1, 1)

        // this method gets the complicated default logic for notification nrqp thread pool size
        // attempt to find legacy property
        val prop = findLegacyNotificationConfig()
        val poolProp = if (prop != null) {
            // legacy configuration still exists
            logDeprecationWarning(prop)
            // use the legacy property to determine the new q
            InformerProp("informer.queue.pool.notification", determineNewNotificationQProp(PropUtil::getProp))
        } else {
            PropUtil.getProp("informer.queue.pool.notification")
        }

        // check notification queue configuration
        return try {
            val list = poolProp?.asList()
            if (poolProp != null && list != null) {
                // Entries whose asInt() is null are dropped before counting. One unreadable value
                // in a three-value setting therefore lands in the too-few branch.
                val args = list.mapNotNull { (it as InformerProp).asInt() }
                when (args.size) {
                    // this means a minimum of three nrqps (one of each type) for this to run
                    0 -> {
                        // log empty string warning
                        NotifyConstants.INFORMER_LOGGER.warn("informer.queue.pool.notification=$poolProp is blank. Defaults will be used.")
                        defaultNotificationConfig
                    }
                    1 -> {
                        // to help evaluate the single int range
                        // 0 means don't run
                        val e = args[0]
                        // A single value n of 3 or more becomes 1,1,n-2, so 5 gives 1,1,3.
                        when (e) {
                            0 -> NotificationPoolConfig(0,0,0)
                            1, 2 -> {
                                // log too few warning
                                NotifyConstants.INFORMER_LOGGER.warn("informer.queue.pool.notification=$poolProp is " +
                                        "specified as a single number, but less than the required minimum of 3. " +
                                        "Defaults will be used.")
                                defaultNotificationConfig
                            }
                            // any other number, subtract the two minimum to get the number of notification
                            // queue processors
                            else -> NotificationPoolConfig(1, 1, e - 2)
                        }
                    }
                    2 -> {
                        // log too few warning
                        NotifyConstants.INFORMER_LOGGER.warn("informer.queue.pool.notification=$poolProp has too few " +
                                "arguments. Defaults will be used."+
                                " To allow only specific queue types to run, specify 0 for other types (i.e. " +
                                "${args[0]},${args[1]},0 or 0,${args[0]},${args[1]} or ${args[0]},0,${args[1]})."
                        )
                        defaultNotificationConfig
                    }
                    // Taken as given with no range check; 0 stops only that type.
                    3 -> NotificationPoolConfig(args[0], args[1], args[2])
                    else -> {
                        NotifyConstants.INFORMER_LOGGER.warn("informer.queue.pool.notification=$poolProp has too many " +
                                "arguments. Defaults will be used.")
                        defaultNotificationConfig
                    }
                }
            } else {
                defaultNotificationConfig
            }
        } catch (e: Exception) {
            // Any exception, including a list element that is not an InformerProp, falls back to
            // defaults and does not abort startup.
            NotifyConstants.INFORMER_LOGGER.error("Unable to parse queue pool size from informer.queue.pool.notification=$poolProp." +
                    "Pool sizes will be set to default values.\nCause: $e")
            defaultNotificationConfig
        }
    }

    private val notificationThreadGroup: InformerThreadGroup = NJQPThreadGroup()

    // notification queue workers
    private val queueProcessors: MutableList<BulkByThreadProcessor> = ArrayList<BulkByThreadProcessor>()
    /**
     * Shared by all three types, so every thread name in the pool gets its own number.
     */
    private val nextThreadNumber = AtomicInteger(1)

    private class NJQPThreadGroup : InformerThreadGroup(InformerThreadGroup.getInformerThreadGroup())

    override fun performStartup(): Boolean {
        // determine the number of configured threads
        val (numUserExpand, numUserRefresh, numNotification) = getNotificationPool()

        // start nrqps of user expansion type
        val existingExpThreadNum = QueueProcessorsMonitorRepo.getProcessorsCount("NOTIFICATION.Q", BulkByThreadProcessor.ProcessorType.USEREXPAND.name)
        // Indices start after the processors of this type already counted in
        // QueueProcessorsMonitorRepo. With 2 existing and 3 configured, the new ids are NRQP2 to
        // NRQP4.
        val expandEnd = numUserExpand + existingExpThreadNum
        for (threadIndex in existingExpThreadNum until expandEnd) {
            // The NRQP id counts per type, so the same id can appear under two types. The thread
            // name uses the shared counter.
            val nrqp = BulkByThreadProcessor(notificationThreadGroup, "Informer-NotificationQueueProcessor-UserExpansion-" + nextThreadNumber.getAndAdd(1),
                "NRQP" + threadIndex, BulkByThreadProcessor.ProcessorType.USEREXPAND)
            queueProcessors.add(nrqp)
            nrqp.start()
        }
        // start nrqps of user refresh type
        val existingUsrThreadNum = QueueProcessorsMonitorRepo.getProcessorsCount("NOTIFICATION.Q", BulkByThreadProcessor.ProcessorType.USERREFRESH.name)
        val refreshEnd = numUserRefresh + existingUsrThreadNum
        for (threadIndex in existingUsrThreadNum until refreshEnd) {
            val nrqp = BulkByThreadProcessor(notificationThreadGroup, "Informer-NotificationQueueProcessor-UserEvaluator-" + nextThreadNumber.getAndAdd(1),
                "NRQP" + threadIndex, BulkByThreadProcessor.ProcessorType.USERREFRESH)
            queueProcessors.add(nrqp)
            nrqp.start()
        }
        // start nrqps of notification type
        val existingNotificationThreadNum = QueueProcessorsMonitorRepo.getProcessorsCount("NOTIFICATION.Q", BulkByThreadProcessor.ProcessorType.NOTIFICATION.name)
        val notificationEnd = numNotification + existingNotificationThreadNum
        for (threadIndex in existingNotificationThreadNum until notificationEnd) {
            val nrqp = BulkByThreadProcessor(notificationThreadGroup, "Informer-NotificationQueueProcessor-Record-" + nextThreadNumber.getAndAdd(1),
                "NRQP" + threadIndex, BulkByThreadProcessor.ProcessorType.NOTIFICATION)
            queueProcessors.add(nrqp)
            nrqp.start()
        }
        return true
    }

    override fun performShutdown() {
        // The list is emptied before the wait. Shutdown state then comes from the thread group,
        // which is waited on for up to 10 seconds.
        queueProcessors.clear()
        notificationThreadGroup.awaitShutdown(10, TimeUnit.SECONDS)
    }

    override fun performProcess() {
        for (nrqp in queueProcessors) {
            nrqp.wake()
        }
    }

    override fun determineShutdown(): Boolean {
        // An empty list gives true, which holds after performShutdown or when every count is 0.
        return queueProcessors.all {
            !it.isAlive
        }
    }

    private fun logDeprecationWarning(prop: InformerProp) {
        NotifyConstants.INFORMER_LOGGER.warn("""
                **** **** **** ****
                **** **** **** ****
                Use of JVM or System Property '${prop.propName}' is deprecated, and will be removed in a later version.
                Please use the 'informer.queue.pool.notification'
                Maximo System Properties to control your queues, globally and/or using Instance properties.
                **** **** **** ****
                **** **** **** ****
                """.trimIndent())
    }

    /**
     * The first property found wins, with general properties checked before notification-specific
     * ones. A donotrun property set to false still counts as legacy configuration.
     */
    private fun findLegacyNotificationConfig(): InformerProp? {
        // attempt to find the honorable legacy property
        var prop = PropUtil.getProp("informer.queue.donotrun")
        if (prop == null) {
            prop = PropUtil.getProp("informer.queue.pool")
            if (prop == null) {
                prop = PropUtil.getProp(legacyNotifyQueueDoNotRun)
                if (prop == null) {
                    prop = PropUtil.getProp(legacyNotifyQueuePool)
                }
            }
        }
        // if null, no legacy property
        return prop
    }

    /**
     * A true donotrun, general or notification-specific, gives "0,0,0". Otherwise the pool value
     * is read from the notification-specific property, then the general one, then 3. For example,
     * 7 gives "1,1,5", while 1 or 2 gives "1,1,1".
     */
    private fun determineNewNotificationQProp(propAccessor: (String) -> InformerProp?): String {
        // check to see if we're set to don't run
        val poolSize = if (propAccessor("informer.queue.donotrun")?.asBoolean() == true) {
            0
        }
        // then check alternative notification-queue specific do-not-run settings
        // in this case, if the legacy setting is true, then set the new property to all 0s
        else if (propAccessor(legacyNotifyQueueDoNotRun)?.asBoolean() == true) {
            0
        } else {
            // check for any defined values in the old property system
            propAccessor(legacyNotifyQueuePool)?.asInt()
                // or try to grab the old pool notification pool size
                ?: propAccessor("informer.queue.pool")?.asInt()
                // or simply default to 3
                ?: 3
        }
        // poolSize 0 -> means all queue types shouldn't run
        // poolSize 1 -> means only 1 queue type should run, which really means 1 queue of each type
        // poolSize greater than 2 then means threads of each type then need to be specified
        return when {
            // we are set to 0, set max minimums to "0,0,0"
            poolSize <= 0 -> "0,0,0"
            // sum minimum threads is 3 (1 each). If poolSize is great than minimum, subtract 2 for last entry
            poolSize >= 3 -> "1,1,${poolSize.minus(2)}"
            // This block of code will only be reached when 0 < poolSize < 3. Default to convert to "1,1,1"
            else -> "1,1,1"
        }
    }
}
