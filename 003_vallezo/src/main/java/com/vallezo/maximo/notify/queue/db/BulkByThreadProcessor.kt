package com.vallezo.maximo.notify.queue.db

import com.vallezo.maximo.notify.err.ErrorHandler
import com.vallezo.maximo.notify.err.ErrorHandlerAccessor
import com.vallezo.maximo.notify.queue.ProcessorKey
import com.vallezo.maximo.notify.queue.asProcessorKey
import com.vallezo.maximo.notify.queue.catalog.CatalogJobRepo
import com.vallezo.maximo.notify.queue.catalog.CatalogQueueJob
import com.vallezo.maximo.notify.queue.catalog.evaluate
import com.vallezo.maximo.notify.util.InformerThreadGroup
import com.vallezo.maximo.notify.util.InformerThreadIndefinite
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.ProcessorMonitorable
import com.vallezo.maximo.notify.util.ProcessorState
import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.util.RuntimeInfo
import com.vallezo.maximo.util.debugLazy

/**
 * ## Processing Thread
 *
 * A thread that runs intermittently, claiming and evaluating Catalog Queue Jobs.
 *
 * The class of the thread is aligned to the type of jobs it fetches.
 *
 * ## Interval
 *
 * To avoid a busy wait loop, the processor is intermittent.
 */
class BulkByThreadProcessor(
    threadGroup: InformerThreadGroup,
    threadName: String?,
    /**
     * Collectively, jobs are queued by processor type.
     */
    private val processorTypeId: Int
) :
    InformerThreadIndefinite(
        threadGroup,
        threadName,
        25000L,
        false,
        true,
        NotifyConstants.INFORMER_CRQP_LOGGER
    ),
    ProcessorMonitorable {

    init {
        // Minimum thread priority, because this loop is background queue work.
        this.setPriority(MIN_PRIORITY)
    }

    private val mErrorHandlerAccessor = ErrorHandlerAccessor(logger, "informer.crqp.errorhandler")
    private lateinit var processorKey: ProcessorKey
    var currentState: ProcessorState = ProcessorState.STARTING

    @Throws(InformerThreadIndefinite.InformerTaskException::class)
    override fun initTask() {
        val runtimeInfo = RuntimeInfo.getRuntimeInfo()
        // Every claim, activation, delete and release below is keyed by this value, so it must be
        // set before the recurring task runs.
        this.processorKey = runtimeInfo.asProcessorKey()
        this.currentState = ProcessorState.INITIALIZING
        try {
            // Solely on initialization, explicitly clean up any record locks from a previous run held by this processor.
            CatalogJobRepo.freeJobsFor(processorKey)
        } catch (t: Exception) {
            // Failing here stops the thread from starting while claims from a previous run are
            // still held under the same processor key.
            throw InformerThreadIndefinite.InformerTaskException(
                "Failed to clean up own jobs locks from the last run. Cannot initialize with a dirty state.",
                t
            )
        }
    }

    override fun cleanUpTask() {
        // nothing here to clean up. thread-scoped variables reinitialized on restart.
    }

    override fun onIntervalPause() {
        super.onIntervalPause()
        this.currentState = ProcessorState.WAITING
    }

    override fun onAdminModePause() {
        super.onAdminModePause()
        this.currentState = ProcessorState.ADMINMODE
    }

    /**
     * ## Refresh Catalog Records
     *
     * Claims batches of jobs and evaluates them until the queue is empty
     * or a shutdown or interruption is requested.
     */
    override fun runRecurringInformerTask() {
        logger.debugLazy {
            "Starting the catalog queue loop for processing thread: ${this.getName()}"
        }
        // The error handler is reset at the start of every run, so error state does not carry over
        // from the previous interval.
        errorHandler.reset()
        this.currentState = ProcessorState.RUNNING
        try {
            // Fetch records to work on and lock them.
            var claimedJobs = claimJobs()
            // Each pass claims a fresh batch. The run ends only when a claim comes back empty, so
            // jobs added during the run are handled before the pause.
            while (claimedJobs.isNotEmpty()) {
                for (job in claimedJobs) {
                    // Once shutdown or interruption is seen, the rest of the batch is released
                    // instead of evaluated, and the check after the loop returns.
                    if (shutdownRequested() || isInterrupted()) {
                        CatalogJobRepo.freeJobsFor(processorKey)
                        continue
                    }
                    // A zero count means nothing was activated for this job, so it is neither
                    // evaluated nor reported.
                    if (CatalogJobRepo.activateJobsForSignature(processorKey, job) > 0) {
                        // Wrap the evaluation. An error on one record should not cause the loop to fail
                        val jobEvaluation = runCatching { evaluate(job) }
                        // Clear the contained job occurrences in active for this processor
                        if (jobEvaluation.isSuccess) {
                            // Active rows are removed only after a successful evaluation. On
                            // failure the error is recorded against the job instead.
                            CatalogJobRepo.deleteActiveJobsForProcessor(processorKey)
                        }
                        // A failed job does not stop the batch. A null exception message is stored
                        // as "Unknown error".
                        jobEvaluation.exceptionOrNull()?.let {
                            val errMsg = it.message ?: "Unknown error"
                            errorHandler.handleError(it)
                            CatalogJobRepo.reportError(job, errMsg)
                        }
                    }
                }
                // Checked between batches so that no new batch is claimed after shutdown or
                // interruption.
                if (shutdownRequested() || isInterrupted()) {
                    return
                }
                claimedJobs = claimJobs()
            }
        } catch (err: Throwable) {
            // on a controlled or uncontrolled interruption, release the claimed jobs into the wild
            // So they don't get lost in transit.
            runCatching { CatalogJobRepo.freeJobsFor(processorKey) }
                .onFailure { logger.warn(it) }
            // Claims are released first and the release failure is only logged, so the original
            // error is the one handled and rethrown.
            errorHandler.handleError(err)
            throw err
        }
    }

    /**
     * Claims a batch of jobs for this processor.
     *
     * ### Sort by
     * The ordering is taken from the `informer.catalog.queue.ordering` property.
     */
    private fun claimJobs(): List<CatalogQueueJob> {
        val batchSize = when (processorTypeId) {
            // Record processors use the configured batch size, or 100 when it is unset. Values of
            // 0 or below become 1, for example -5 gives 1.
            0 -> (PropUtil.getProp("informer.max.QueueBatchSize")?.asInt() ?: 100).coerceAtLeast(1)
            1 -> 1 // one aggregate job at a time
            else -> 1
        }
        val orderPropName = "informer.catalog.queue.ordering"
        val ordering = PropUtil.getProp(orderPropName)?.asString() ?: "priority"
        // "priority" sorts by priority and then by queue id, and "fifo" sorts by queue id only.
        // "none", an empty value or an unknown value claims without ordering.
        val orderColumns = when (ordering) {
            "priority" -> listOf("priority", "iscatalogjobqueueid")
            "fifo" -> listOf("iscatalogjobqueueid") // orders claimed jobs
            "none", "" -> listOf()
            else -> {
                // set to no ordering as a failsafe
                logger.error("Value of '$orderPropName', '$ordering', is not recognized. Ordering will not be enforced.")
                emptyList()
            }
        }
        return CatalogJobRepo.claimJobs(
            processorKey,
            processorTypeId,
            batchSize,
            orderColumns
        )
    }

    private val errorHandler: ErrorHandler
        get() = mErrorHandlerAccessor.getErrorHandler()

    override val processorState: ProcessorState
        get() = currentState
    override val processorCategory: String
        get() = "CATALOG.Q"
    override val processorType: String
        get() = when (processorTypeId) {
            // The type names follow the same ids as the batch size rules in claimJobs.
            0 -> "Record"
            1 -> "Aggregate"
            else -> processorTypeId.toString()
        }

    override fun logAdditionalInformation() {
    }

}
