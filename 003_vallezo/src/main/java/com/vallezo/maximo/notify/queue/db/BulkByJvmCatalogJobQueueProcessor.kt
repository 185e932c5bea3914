/*
 * Runs catalog queue jobs through three kinds of threads: a reader thread, a fixed-size worker
 * pool fed through a bounded reader queue, and a writer thread draining a second bounded writer
 * queue. Startup builds the writer first, then the pool, then the reader, so the writer is already
 * running by the time the reader is created and handed the writer queue. Shutdown goes the other
 * way: the reader stops, the pool is stopped and awaited, and the writer is stopped last. The wait
 * conditions in both directions are the thread or pool states shown in each call.
 */
package com.vallezo.maximo.notify.queue.db

import com.vallezo.maximo.notify.err.ErrorHandlerAccessor
import com.vallezo.maximo.notify.queue.AbstractBulkByJvmWriterThread
import com.vallezo.maximo.notify.queue.AbstractQueueProcessor
import com.vallezo.maximo.notify.queue.catalog.CatalogQueueJob
import com.vallezo.maximo.notify.queue.catalog.JobQueueProcessor
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.PropUtil

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * This class handles catalog queue jobs.
 *
 * This is a more complex processor in that:
 *     -- there are two queues (the java task executor internal queue and another for the writer)
 *     -- there are three types of threads (reader, worker, writer)
 */

class BulkByJvmCatalogJobQueueProcessor :
  AbstractQueueProcessor(NotifyConstants.INFORMER_CRQP_LOGGER),
  JobQueueProcessor {

  private lateinit var executor: ThreadPoolExecutor
  private lateinit var readerQueue: LinkedBlockingQueue<Runnable>
  private lateinit var writerQueue: LinkedBlockingQueue<AbstractBulkByJvmWriterThread.Payload<CatalogQueueJob>>
  private lateinit var readerThread: BulkByJvmReaderThread
  private lateinit var writerThread: BulkByJvmWriterThread

  override fun performStartup(): Boolean {
    val queueProp = PropUtil.getProp("informer.queue.pool.catalog")
    val queues = queueProp?.asInt()

    // A missing property or a null from asInt stops startup with false, and so does a size of zero
    // or less.
    when {
      queues == null -> {
        logger.warn("Queue size of $queueProp is invalid.  Queue will not start.")
        return false
      }
      queues <= 0 -> {
        logger.warn("Queue size of $queueProp is too small.  Queue will not start.")
        return false
      }
    }

    // With a pool size of 4, the reader queue holds 4 tasks and the writer queue holds 8 payloads.
    readerQueue = LinkedBlockingQueue(queues)
    writerQueue = LinkedBlockingQueue(queues * 2)

    writerThread = BulkByJvmWriterThread(
      "Informer-CatalogQueueProcessor-Writer",
      writerQueue,
      ErrorHandlerAccessor(NotifyConstants.INFORMER_CRQP_LOGGER, "informer.crqp.errorhandler")
    )
    writerThread.start()
    waitForThread("startup", "writerThread") { !writerThread.isAlive }

    // Core and maximum sizes are equal, so the pool never grows beyond the configured size. The
    // one-second keep-alive does not apply to core threads unless core timeout is allowed.
    val executor = ThreadPoolExecutor(
      queues, queues,
      1, TimeUnit.SECONDS,
      readerQueue,
      AbstractQueueProcessor.InformerThreadFactory("Informer-CatalogQueueProcessor")
    )
    // Starts every core thread now instead of waiting for the first submitted task.
    executor.prestartAllCoreThreads()
    this.executor = executor

    readerThread = BulkByJvmReaderThread("Informer-CatalogQueueProcessor-Reader", readerQueue, writerQueue)
    readerThread.start()
    waitForThread("startup", "readerThread") { !readerThread.isAlive }

    return true
  }

  override fun performShutdown() {
    readerThread.requestShutdown()

    waitForThread("shutdown", "readerThread") { readerThread.isAlive }

    // Interrupts running workers and drains tasks that have not started from the reader queue. The
    // tasks it returns are discarded here.
    executor.shutdownNow()

    waitForThread("shutdown", "Thread Pool Shutdown") { !executor.isShutdown }
    waitForThread("shutdown", "Thread Pool Termination") { !executor.isTerminated }

    writerThread.requestShutdown()

    waitForThread("shutdown", "writerThread") { writerThread.isAlive }
  }

  override fun performProcess() {
    readerThread.wake()
  }

  override fun determineShutdown(): Boolean {
    // Reports shutdown only when both helper threads have ended and the pool has been shut down.
    return !readerThread.isAlive && !writerThread.isAlive && executor.isShutdown
  }

}
