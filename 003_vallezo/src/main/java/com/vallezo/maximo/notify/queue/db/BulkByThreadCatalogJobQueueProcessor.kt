/*
 * Starts and supervises a pool of BulkByThreadProcessor threads for the catalog queue, sized from
 * system properties. performStartup resolves the pool through getCatalogPool, then starts the
 * aggregate threads followed by the record threads, all in one thread group. getCatalogPool
 * prefers a deprecated legacy property over informer.queue.pool.catalog; determineNewCatalogQProp
 * converts the legacy value to an 'aggregate,record' string first. The started threads sit in one
 * list: performProcess wakes each of them, determineShutdown checks whether any is alive, and
 * performShutdown clears the list and waits on the group.
 */
package com.vallezo.maximo.notify.queue.db

import com.vallezo.maximo.notify.queue.AbstractQueueProcessor
import com.vallezo.maximo.notify.queue.catalog.JobQueueProcessor
import com.vallezo.maximo.notify.util.InformerProp
import com.vallezo.maximo.notify.util.InformerThreadGroup
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.PropUtil
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Catalog queue processor that runs a fixed pool of aggregate and record
 * BulkByThreadProcessor threads, all created at startup.
 */
class BulkByThreadCatalogJobQueueProcessor : AbstractQueueProcessor(NotifyConstants.INFORMER_CRQP_LOGGER), JobQueueProcessor {

    /**
     * Deprecated keys that findLegacyCatalogConfig checks after the two general informer.queue
     * keys and whose values determineNewCatalogQProp converts.
     */
    private val legacyCatalogQueueDoNotRun = "informer.catalog.queue.donotrun"
    private val legacyCatalogQueuePool = "informer.catalog.queue.pool"
    private val legacyCatalogQueueAggregate = "informer.catalog.queue.aggprocs"
    private val legacyHfCatalogQueueAggregate = "informer.hf.catalog.queue.aggprocs"

    /**
     * Fallback of one aggregate and one record thread. It is used when the catalog property is
     * absent or blank, is a single 1, has more than two numbers, or fails to parse.
     */
    val defaultCatalogConfig = CatalogPoolConfig(1, 1)

    /**
     * Every processor started by performStartup, in start order; performProcess and
     * determineShutdown walk this list.
     */
    private val catalogQueueProcessors = ArrayList<BulkByThreadProcessor>()


    private class CJQPThreadGroup : InformerThreadGroup(InformerThreadGroup.getInformerThreadGroup())

    /**
     * Every processor thread is created in this group, so performShutdown can still wait on the
     * threads after the list is cleared.
     */
    private val myThreadGroup: InformerThreadGroup = CJQPThreadGroup()

    /**
     * One counter shared by both loops, so thread names never repeat: a 1,3 pool yields
     * Aggregate-0, Record-1, Record-2 and Record-3. performShutdown does not reset it.
     */
    private val nextThreadNumber = AtomicInteger(0)

    private fun getNextThreadNumber(): Int {
        return nextThreadNumber.getAndAdd(1)
    }

    override fun performStartup():Boolean{
        val catalogPool = getCatalogPool()
        val catalogAggregatePoolSize = catalogPool.numAggregate
        val catalogRecordPoolSize = catalogPool.numRecord

        // Aggregate threads get a third argument of 1 and record threads below get 0. Each thread
        // is added to the list and started in the same pass.
        for (i in 0 until catalogAggregatePoolSize) {
            val crqp = BulkByThreadProcessor(myThreadGroup, "Informer-CatalogQueueProcessor-Aggregate-" + getNextThreadNumber(), 1)
            catalogQueueProcessors.add(crqp)
            crqp.start()
        }

        for (i in 0 until catalogRecordPoolSize) {
            val crqp = BulkByThreadProcessor(myThreadGroup, "Informer-CatalogQueueProcessor-Record-" + getNextThreadNumber(), 0)
            catalogQueueProcessors.add(crqp)
            crqp.start()
        }
        return true
    }

    override fun performShutdown() {
        // The list is emptied before the wait of up to 10 seconds on the group, so
        // determineShutdown sees no processors from then on.
        catalogQueueProcessors.clear()
        myThreadGroup.awaitShutdown(10, TimeUnit.SECONDS);
    }

    override fun performProcess() {
        catalogQueueProcessors.forEach { crqp -> crqp.wake() }
    }

    override fun determineShutdown():Boolean {
        // Returns false as soon as any listed processor is alive; an empty list gives true.
        for (crqp in catalogQueueProcessors) {
            if (crqp.isAlive) {
                return false
            }
        }

        return true
    }


    /**
     * Reads the catalog pool sizes from informer.queue.pool.catalog, or converts
     * them from the deprecated legacy properties when any of those is set.
     *
     * @return the numAggregate x numRecord pool sizes.
     */
    fun getCatalogPool(): CatalogPoolConfig {
        // A legacy value wins over informer.queue.pool.catalog. It is logged as deprecated and
        // rebuilt as a new property whose 'aggregate,record' string goes through the same parsing
        // below.
        var poolProp = findLegacyCatalogConfig()
        if (poolProp != null) {
            logDeprecationWarning(poolProp!!)
            poolProp = InformerProp("informer.queue.pool.catalog", determineNewCatalogQProp { p -> PropUtil.getProp(p) })
        } else {
            poolProp = PropUtil.getProp("informer.queue.pool.catalog")
        }

        try {
            val catalogConfig =
                poolProp?.asList()?.mapNotNull { p -> p?.asInt() }?.run {
                    when(this.size) {
                        0 -> {
                            logger.warn("informer.queue.pool.catalog=$poolProp is blank. Defaults will be used.")
                            defaultCatalogConfig
                        }
                        1 -> {
                            when(this[0]) {
                                // A single 0 disables both pools, so performStartup starts no
                                // threads.
                                0 -> CatalogPoolConfig(0, 0)
                                1 -> {
                                    logger.warn("""
                                        informer.queue.pool.catalog=$poolProp is specified as a single number,
                                        but less than the required minimum of 2. Defaults will be used.
                                        """.trimIndent()
                                    )
                                    defaultCatalogConfig
                                }
                                else -> {
                                    // A single total n of 2 or more gives one aggregate thread and
                                    // n-1 record threads, e.g. 5 becomes 1 aggregate and 4 record.
                                    val numAggregate = 1 //always 1 whenever there are more than 1 total
                                    val numRecord = this[0]-numAggregate
                                    CatalogPoolConfig(numAggregate, numRecord)
                                }
                            }
                        }
                        // Two numbers are used as given, aggregate count first.
                        2 -> CatalogPoolConfig(this[0], this[1])
                        else -> {
                            logger.warn("""
                                informer.queue.pool.catalog=$poolProp has too many arguments. Defaults will be used.
                                """.trimIndent()
                            )
                            defaultCatalogConfig
                        }
                    }
                } ?: defaultCatalogConfig

            return catalogConfig
        } catch (e: Exception) {
            // If anything happens, we log the error and fall back to the default pool sizes.
            logger.error("Unable to parse queue pool size from informer.queue.pool.catalog=" + poolProp + ".Pool sizes will be set to default values.\nCause: " + e)
            return defaultCatalogConfig;
        }
    }

    /**
     * Returns the first property found in this fixed order, so the deprecation warning names only
     * that key even when several are set.
     */
    private fun findLegacyCatalogConfig(): InformerProp? {
        var poolProp = PropUtil.getProp("informer.queue.donotrun")
        if (poolProp == null) {
            poolProp = PropUtil.getProp("informer.queue.pool")
            if (poolProp == null) {
                poolProp = PropUtil.getProp(legacyCatalogQueueDoNotRun)
                if (poolProp == null) {
                    poolProp = PropUtil.getProp(legacyCatalogQueuePool)
                    if (poolProp == null) {
                        poolProp = PropUtil.getProp(legacyCatalogQueueAggregate)
                        if (poolProp == null) {
                            poolProp = PropUtil.getProp(legacyHfCatalogQueueAggregate)
                        }
                    }
                }
            }
        }
        return poolProp
    }

    private fun logDeprecationWarning(it: InformerProp) {
        logger.warn(
            """
                **** **** **** ****
                **** **** **** ****
                Use of JVM or System Property '${it.propName}' is deprecated, and will be removed in a later version.
                Please use the 'informer.queue.pool.catalog' Maximo System Properties to control your 
                queues, globally and/or using Instance properties.
                **** **** **** ****
                **** **** **** ****
                """.trimIndent()
        )
    }

    /**
     * propAccessor does the property lookup; getCatalogPool passes PropUtil.getProp.
     */
    private fun determineNewCatalogQProp(propAccessor:(String) -> InformerProp?): String {
        val dnrProp = propAccessor("informer.queue.donotrun")

        // If either donotrun flag is true, the total is 0. Otherwise the total comes from the
        // legacy pool key, then informer.queue.pool, then the default of 2.
        val total =
            if (dnrProp?.asBoolean() == true) {
                0  // A 0-thread pool is equivalent to DNR.
            } else {
                val dnrProp = propAccessor(legacyCatalogQueueDoNotRun)
                if (dnrProp?.asBoolean() == true) {
                    0
                } else {
                    val total =
                        propAccessor(legacyCatalogQueuePool)?.asInt() ?:
                        propAccessor("informer.queue.pool")?.asInt() ?:
                        2 // default total pool size is 2.

                    total
                }
            }

        // A total of 0 or less gives '0,0' and a total of 1 gives '1,1'.
        return when {
            total <= 0 -> "0,0"
            total == 1 -> "1,1"
            else -> {
                // Worked values for total 5: agg 2 gives '2,3', agg 7 is capped to '4,1', and agg
                // 0 gives '0,5'. The default total 2 with agg 1 meets the cap branch and gives
                // '1,1'.
                val agg =
                    propAccessor(legacyCatalogQueueAggregate)?.asInt() ?:
                    propAccessor(legacyHfCatalogQueueAggregate)?.asInt() ?:
                    1 // default is 1 aggregator, (n-1) record threads

                if (agg <= 0) {
                    "0,$total"
                } else if (agg >= (total - 1)) {
                    // note: the number of aggregates will never be greater than the total
                    //  number of threads - 1.
                    "${minOf(agg, total - 1)},1"
                } else {
                    "$agg,${total - agg}"
                }
            }
        }
    }

    /**
     * Thread counts for the two startup loops, aggregate first.
     */
    data class CatalogPoolConfig(
        public val numAggregate: Int,
        public val numRecord: Int
    )
}
