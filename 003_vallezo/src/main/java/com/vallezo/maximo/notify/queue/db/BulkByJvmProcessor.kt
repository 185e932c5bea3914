/*
 * Worker task for a single catalog queue job. The job, the writer queue, the catalog logger name
 * and the countdown latch all go unchanged to the base processor. This class only supplies the
 * per-job step, which passes the job to evaluate.
 */
package com.vallezo.maximo.notify.queue.db

import com.vallezo.maximo.notify.queue.AbstractBulkByJvmProcessor
import com.vallezo.maximo.notify.queue.AbstractBulkByJvmWriterThread
import com.vallezo.maximo.notify.queue.catalog.CatalogQueueJob
import com.vallezo.maximo.notify.queue.catalog.evaluate
import com.vallezo.maximo.notify.util.NotifyConstants

import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch

/**
 * This is the processor for the catalog queue.  It evaluates each catalog queue job.
 */

class BulkByJvmProcessor(
  job: CatalogQueueJob,
  writerQueue: BlockingQueue<AbstractBulkByJvmWriterThread.Payload<CatalogQueueJob>>,
  latch: CountDownLatch
) : AbstractBulkByJvmProcessor<CatalogQueueJob>(job, writerQueue, NotifyConstants.INFORMER_CRQP_LOGGER, latch) {

  override fun process(job: CatalogQueueJob) {
    evaluate(job)
  }
}
