/*
 * Decides from properties whether push processing runs in this JVM and, if so, starts a single
 * BulkByThreadProcessor thread and forwards wake requests to it. getPushPool resolves the pool
 * size, and performStartup creates the thread only when that size is above zero. Shutdown drops
 * the reference first and then waits on the shared thread group. determineShutdown reports done
 * once no live processor remains.
 */
package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.configure.QueuePropertyMigrator
import com.vallezo.maximo.notify.queue.AbstractQueueProcessor
import com.vallezo.maximo.notify.util.InformerProp
import com.vallezo.maximo.notify.util.InformerThreadGroup
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.PropUtil
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class BulkByThreadPushJobQueueProcessor : AbstractQueueProcessor(NotifyConstants.INFORMER_PUSH_LOGGER), PushJobQueueProcessor {
    private val pushQueueRepo: PushQueueRepo = PushQueueRepo
    /**
     * Null before startup, when the pool size is 0, and after shutdown; performProcess and
     * determineShutdown both read it.
     */
    private var activeProcessor: BulkByThreadProcessor? = null

    /**
     * Incremented on each successful startup, so a restarted thread gets a new name suffix: the
     * first thread ends in -1 and the next in -2.
     */
    private val processorNumber: AtomicInteger = AtomicInteger(0)

    data class PushPoolConfig(val numPush: Int)
    private val defaultPushConfig = PushPoolConfig(1)

    /**
     * Every processor this class creates joins this single group, and performShutdown waits on the
     * whole group rather than on one thread.
     */
    private object PushProcessorThreadGroup : InformerThreadGroup(InformerThreadGroup.getInformerThreadGroup())

    /**
     * The Elvis chain returns the first property present in the listed order, so if both
     * informer.queue.donotrun and informer.push.queue.pool are set, the first one wins.
     */
    private fun findLegacyPushConfig(): InformerProp? =
        PropUtil.getProp("informer.queue.donotrun")
            ?: PropUtil.getProp("informer.queue.pool")
            ?: PropUtil.getProp("informer.push.queue.donotrun")
            ?: PropUtil.getProp("informer.push.queue.pool")

    fun getPushPool(): PushPoolConfig {
        val legacyProp = findLegacyPushConfig()?.also { logDeprecationWarning(it) }
        // When any legacy property exists, its value is replaced by one derived through
        // QueuePropertyMigrator under the new property name; otherwise the new property is read
        // directly.
        val newProp = legacyProp?.let {
            InformerProp(
                "informer.queue.pool.push",
                QueuePropertyMigrator.determineNewPushQProp(PropUtil::getProp)
            )
        } ?: PropUtil.getProp("informer.queue.pool.push")

        // Mapping: missing or null values give 1, any value below 1 gives 0 (disabled), 1 gives 1,
        // and 2 or more logs a warning and gives 1; a parse exception also gives 1.
        return try {
            when {
                newProp == null -> defaultPushConfig
                else -> newProp.asInt().let { size ->
                    when {
                        size == null -> defaultPushConfig
                        size < 1 -> PushPoolConfig(0)
                        size == 1 -> PushPoolConfig(1)
                        else -> {
                            logger.warn(
                                "informer.queue.pool.push=${newProp} is greater than 1, but currently only a single Push processor is supported per JVM. Defaults will be used."
                            )
                            defaultPushConfig
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            logger.error(
                "Unable to parse queue pool size from informer.queue.pool.push=${newProp}." +
                        "Pool sizes will be set to default values.\nCause: $ex"
            )
            defaultPushConfig
        }
    }

    private fun logDeprecationWarning(prop: InformerProp) {
        logger.warn("""
                **** **** **** ****
                **** **** **** ****
                Use of JVM or System Property '${prop.propName}' is deprecated, and will be removed in a later version.
                Please use the 'informer.queue.pool.notification', and 'informer.queue.pool.push'
                Maximo System Properties to control your queues, globally and/or using Instance properties.
                **** **** **** ****
                **** **** **** ****
                """.trimIndent())
    }

    override fun performStartup(): Boolean =
        if (getPushPool().numPush > 0) {
            // The thread is started before it is stored, so activeProcessor never refers to a
            // processor that has not started.
            val newProcessor = BulkByThreadProcessor(PushProcessorThreadGroup, pushQueueRepo, processorNumber.incrementAndGet())
            newProcessor.start()
            activeProcessor = newProcessor
            true
        } else {
            false
        }

    override fun performShutdown() {
        // Clearing the reference first makes performProcess a no-op and determineShutdown true at
        // once; the group wait is capped at 10 seconds.
        activeProcessor = null
        PushProcessorThreadGroup.awaitShutdown(10, TimeUnit.SECONDS)
    }

    override fun performProcess() { activeProcessor?.wake() }

    override fun determineShutdown(): Boolean = activeProcessor?.isAlive != true
}
