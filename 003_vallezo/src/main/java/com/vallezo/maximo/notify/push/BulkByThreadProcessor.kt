/*
 * Runs one indefinite background thread that, on each cycle, claims push queue jobs for this
 * runtime, evaluates them one by one and reports each result to PushQueueRepo. It also exposes its
 * lifecycle for monitoring through processorState. The state moves from STARTING to INITIALIZING,
 * then to RUNNING at each cycle, WAITING during interval pauses and ADMINMODE during admin-mode
 * pauses.
 */
package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.queue.asProcessorKey
import com.vallezo.maximo.notify.util.InformerThreadIndefinite
import com.vallezo.maximo.notify.util.InformerTracking
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.ProcessorMonitorable
import com.vallezo.maximo.notify.util.ProcessorState
import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.util.RuntimeInfo

class BulkByThreadProcessor(threadGroup: ThreadGroup, val pushQueueRepo: PushQueueRepo, uniqueId: Int)
    : InformerThreadIndefinite(threadGroup, "Informer-PushQueueProcessor-$uniqueId", 10_000, false, true, NotifyConstants.INFORMER_LOGGER), ProcessorMonitorable {

    /**
     * Only this class's lifecycle hooks can change this, so monitors see whichever hook ran last.
     */
    var currentState: ProcessorState = ProcessorState.STARTING
        private set

    override val processorState: ProcessorState
        get() = currentState

    override fun initTask() {
        currentState = ProcessorState.INITIALIZING
    } // no Init Step

    override fun onIntervalPause() {
        super.onIntervalPause()
        currentState = ProcessorState.WAITING
    }

    override fun onAdminModePause() {
        super.onAdminModePause()
        currentState = ProcessorState.ADMINMODE
    }

    override fun cleanUpTask() {} // no Cleanup step

    override fun logAdditionalInformation() {
        //no Additional logging at this time.
    }

    override fun runRecurringInformerTask() {
        currentState = ProcessorState.RUNNING
        // The processor key and the error limit are read again on every cycle, so property changes
        // apply from the next cycle on.
        val processorKey = RuntimeInfo.getRuntimeInfo().asProcessorKey()
        val maxErrorCount = PropUtil.getProp("informer.queue.maxerror")?.asInt() ?: 5
        val claimedJobs = pushQueueRepo.claimJobs(processorKey)
        claimedJobs.forEach { job ->
            var succeeded = false
            try {
                // A new evaluator is built for each job, so no evaluator state carries from one
                // job to the next.
                val evaluator = PushJobQueueEvaluator(logger)
                evaluator.evaluate(job)
                pushQueueRepo.reportSuccess(job)
                succeeded = true
            } catch (ex: Throwable) {
                logger.warn("Unable to push message to device id  ${job.pushDeviceId}: ${ex.message}", ex)
                pushQueueRepo.reportError(job, ex.message ?: ex.javaClass.simpleName)
            }
            // Tracking stops when the job succeeds or this failure brings its count to
            // maxErrorCount or beyond, where reportError marks it in error; otherwise it keeps running.
            if (succeeded || job.errorCount + 1 >= maxErrorCount) {
                // For example, with maxErrorCount 5, a job that arrives with errorCount 4 fails to
                // 4 + 1 = 5 and stops tracking, while one arriving with 3 keeps running.
                InformerTracking.pushStop(job.queueId)
            }
        }
    }

    override val processorCategory: String = "PUSH.Q"

    override val processorType: String = "Push"
}
