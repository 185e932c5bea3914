/*
 * Runs one claimed push queue job on a pool worker: the base class keeps the job, the writer
 * queue, the push logger and the latch, and process hands the job to a new PushJobQueueEvaluator.
 */
package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.queue.AbstractBulkByJvmProcessor
import com.vallezo.maximo.notify.queue.AbstractBulkByJvmWriterThread
import com.vallezo.maximo.notify.util.NotifyConstants
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch

class BulkByJvmProcessor(
        job: PushQueueJob,
        writerQueue: BlockingQueue<AbstractBulkByJvmWriterThread.Payload<PushQueueJob>>,
        latch: CountDownLatch
) : AbstractBulkByJvmProcessor<PushQueueJob>(job, writerQueue, NotifyConstants.INFORMER_PUSH_LOGGER, latch) {

    override fun process(job: PushQueueJob) {
        val evaluator = PushJobQueueEvaluator(logger)
        evaluator.evaluate(job)
    }
}
