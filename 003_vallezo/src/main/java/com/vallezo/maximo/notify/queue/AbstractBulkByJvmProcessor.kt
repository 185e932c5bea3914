/*
 * Runs one job, captures its outcome and elapsed time, and hands both to a writer queue. The
 * shared latch holds each processor back before queueing, so payloads go out only after the latch
 * opens or five minutes pass.
 */
package com.vallezo.maximo.notify.queue

import psdi.util.logging.MXLogger
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

abstract class AbstractBulkByJvmProcessor<T>(val job: T,
                                             private val writerQueue: BlockingQueue<AbstractBulkByJvmWriterThread.Payload<T>>,
                                             var logger: MXLogger,
                                             private val latch: CountDownLatch) : Runnable {

    protected abstract fun process(job: T)

    override fun run() {
        logger.debug("Start Processing $job.")
        val startTime = System.currentTimeMillis()
        // runCatching turns any exception from process into a failed Result, so a payload is still
        // queued.
        val jobEvaluation: Result<Unit> = kotlin.runCatching { process(job) }
        val stopTime = System.currentTimeMillis()
        try {
            latch.await(5, TimeUnit.MINUTES)
        } catch (ie: InterruptedException) {
            logger.warn("Processor timed out waiting for latch.", ie)
        }
        writerQueue.put(AbstractBulkByJvmWriterThread.Payload(job, jobEvaluation, stopTime - startTime))
        logger.debug("Done Processing $job.")
    }
}
