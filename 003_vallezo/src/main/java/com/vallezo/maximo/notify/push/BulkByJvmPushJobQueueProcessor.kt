/*
 * Runs the push queue as three stages: a reader thread feeds a bounded Runnable queue, a fixed
 * thread pool runs those tasks, and a writer thread takes payloads from a second queue that the
 * tasks are given. startQueues builds the writer, then the pool, then the reader, and
 * performShutdown stops them in the reverse order. The lateinit fields are set only in
 * startQueues, so the other overrides assume startup succeeded.
 */
package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.err.ErrorHandlerAccessor
import com.vallezo.maximo.notify.queue.AbstractBulkByJvmWriterThread
import com.vallezo.maximo.notify.queue.AbstractQueueProcessor
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.PropUtil
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class BulkByJvmPushJobQueueProcessor: AbstractQueueProcessor(NotifyConstants.INFORMER_PUSH_LOGGER), PushJobQueueProcessor {

    private lateinit var executor: ThreadPoolExecutor
    private lateinit var readerQueue: LinkedBlockingQueue<Runnable>
    private lateinit var writerQueue: LinkedBlockingQueue<AbstractBulkByJvmWriterThread.Payload<PushQueueJob>>
    private lateinit var readerThread: BulkByJvmReaderThread
    private lateinit var writerThread: BulkByJvmWriterThread

    override fun performStartup(): Boolean {
        var success = false
        val prop = PropUtil.getProp("informer.queue.pool.push")
        val queueSize = prop?.asInt()
        if (queueSize == null) {
            logger.warn("Queue size of $prop is invalid.  Queue will not start.")
        } else if (queueSize <= 0) {
            logger.warn("Queue size of $prop is too small.  Queue will not start.")
        } else if (queueSize > 1) {
            logger.warn("Queue size of $prop is too large.  Queue will start with a queue size of 1.")
            startQueues(1)
            success = true
        } else {
            startQueues(queueSize)
            success = true
        }
        return success
    }

    /**
     * The reader stops first so no new tasks arrive, then the pool, then the writer last so
     * payloads from tasks that already ran can still be taken.
     */
    override fun performShutdown() {
        readerThread.requestShutdown()
        waitForThread("shutdown", "readerThread", readerThread::isAlive)

        // shutdownNow interrupts the workers and drops any tasks still waiting in readerQueue; the
        // list of dropped tasks it returns is ignored.
        executor.shutdownNow()
        waitForThread("shutdown", "Thread Pool Shutdown") { !executor.isShutdown() }
        waitForThread("shutdown", "Thread Pool Termination") { !executor.isTerminated() }

        writerThread.requestShutdown()
        waitForThread("shutdown", "writerThread", writerThread::isAlive)
    }

    override fun performProcess() {
        readerThread.wake()
    }

    /**
     * Returns true only when both threads have ended and the pool is shut down.
     */
    override fun determineShutdown(): Boolean {
        if (readerThread.isAlive) {
            return false
        }
        if (writerThread.isAlive) {
            return false
        }
        if (executor.isShutdown) {
            return true
        }
        return false
    }

    private fun startQueues(queueSize: Int) {
        readerQueue = LinkedBlockingQueue(queueSize)
        writerQueue = LinkedBlockingQueue(queueSize * 2)

        writerThread = BulkByJvmWriterThread(
                "Informer-PushQueueProcessor-Writer",
                writerQueue,
                ErrorHandlerAccessor(NotifyConstants.INFORMER_PUSH_LOGGER, "informer.push.errorhandler")
        )
        writerThread.start()
        waitForThread("startup", "writerThread") { !writerThread.isAlive }

        executor = ThreadPoolExecutor(
                queueSize,
                queueSize,
                1,
                TimeUnit.SECONDS,
                readerQueue,
                InformerThreadFactory("Informer-PushQueueProcessor")
        )
        // The reader gets readerQueue, not the executor, and ThreadPoolExecutor starts no workers
        // for tasks put straight into its queue, so all core threads are started here.
        executor.prestartAllCoreThreads()

        readerThread = BulkByJvmReaderThread("Informer-PushQueueProcessor-Reader", readerQueue, writerQueue)
        readerThread.start()
        waitForThread("startup", "readerThread") { !readerThread.isAlive }
    }

}
