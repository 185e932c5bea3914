/*
 * Runs notification jobs through three stages: a reader thread shares a bounded queue with a
 * fixed-size thread pool, and the pool's workers can pass payloads to a single writer thread
 * through a second bounded queue. Startup builds the stages from the writer backward (writer, then
 * pool, then reader), so each consumer is running before its producer starts. Shutdown stops them
 * in the reverse order. Between startup and shutdown, performProcess only wakes the reader.
 */
package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.err.ErrorHandlerAccessor
import com.vallezo.maximo.notify.queue.AbstractBulkByJvmWriterThread
import com.vallezo.maximo.notify.queue.AbstractQueueProcessor
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.PropUtil
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class BulkByJvmNotificationJobQueueProcessor : AbstractQueueProcessor(NotifyConstants.INFORMER_NRQP_LOGGER), NotificationJobQueueProcessor {

  private lateinit var executor: ThreadPoolExecutor
  private lateinit var readerQueue: LinkedBlockingQueue<Runnable>
  private lateinit var writerQueue: LinkedBlockingQueue<AbstractBulkByJvmWriterThread.Payload<NotificationJob>>
  private lateinit var readerThread: BulkByJvmReaderThread
  private lateinit var writerThread: BulkByJvmWriterThread

  override fun performStartup(): Boolean {
    // The pool size comes from this property. A null property or a null asInt result takes the
    // first branch, and the method returns false before any lateinit field is set.
    val queueProp = PropUtil.getProp("informer.queue.pool.notification")
    val queues = queueProp?.asInt()
    when {
      queues == null -> {
        logger.warn("Queue size of " + queueProp + " is invalid.  Queue will not start.")
        return false
      }
      // Zero or negative sizes are refused because the value is used below as queue capacities and
      // pool sizes.
      queues <= 0 -> {
        logger.warn("Queue size of " + queueProp + " is too small.  Queue will not start.")
        return false
      }
    }

    readerQueue = LinkedBlockingQueue(queues)
    // With a size of 4, the reader queue holds 4 tasks, the writer queue holds 8 payloads, and the
    // pool runs exactly 4 threads because core size equals maximum size.
    writerQueue = LinkedBlockingQueue(queues * 2)
    writerThread = BulkByJvmWriterThread("Informer-NotificationQueueProcessor-Writer", writerQueue, ErrorHandlerAccessor(NotifyConstants.INFORMER_NRQP_LOGGER, "informer.nrqp.errorhandler"))
    writerThread.start()
    // The condition passed is true while the writer is not yet alive.
    waitForThread("startup", "writerThread") { !writerThread.isAlive }

    executor = ThreadPoolExecutor(queues, queues, 1L, TimeUnit.SECONDS, readerQueue, InformerThreadFactory("Informer-NotificationQueueProcessor"))
    // All core threads start now rather than when the first task arrives.
    executor.prestartAllCoreThreads()
    readerThread = BulkByJvmReaderThread("Informer-NotificationQueueProcessor-Reader", readerQueue, writerQueue)
    readerThread.start()
    waitForThread("startup", "readerThread") { !readerThread.isAlive }
    return true
  }

  override fun performShutdown() {
    // The reader stops first, so no new tasks enter readerQueue while the pool is shutting down.
    readerThread.requestShutdown()
    waitForThread("shutdown", "readerThread") { readerThread.isAlive }

    // shutdownNow interrupts running workers and drains tasks still waiting in readerQueue.
    executor.shutdownNow()

    waitForThread("shutdown", "Thread Pool Shutdown") { !executor.isShutdown }
    waitForThread("shutdown", "Thread Pool Termination") { !executor.isTerminated }
    // The writer is asked to stop only after the pool has terminated, so no worker can still be
    // adding payloads to writerQueue.
    writerThread.requestShutdown()
    waitForThread("shutdown", "writerThread") { writerThread.isAlive }
  }

  override fun performProcess() {
    readerThread.wake()
  }

  override fun determineShutdown(): Boolean {
    // Reports completion only when both threads have exited and the pool is shut down.
    if (readerThread.isAlive) return false
    if (writerThread.isAlive) return false
    if (executor.isShutdown) return true
    return false
  }

}
