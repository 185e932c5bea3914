/*
 * Runs one notification job on a pool thread. The base class receives the job, the writer queue,
 * the logger and a latch. process evaluates the job through an MboInterface built from the
 * server's system user info.
 */
package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.queue.AbstractBulkByJvmProcessor
import com.vallezo.maximo.notify.queue.AbstractBulkByJvmWriterThread
import com.vallezo.maximo.notify.util.MboInterface
import com.vallezo.maximo.notify.util.NotifyConstants
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import psdi.server.MXServer

class BulkByJvmProcessor (job: NotificationJob, writerQueue: BlockingQueue<AbstractBulkByJvmWriterThread.Payload<NotificationJob>>, latch: CountDownLatch) : AbstractBulkByJvmProcessor<NotificationJob>(job, writerQueue, NotifyConstants.INFORMER_NRQP_LOGGER, latch) {
  override fun process(job: NotificationJob) {
    // obtain is called once for each job processed.
    val mbo = MboInterface.obtain(MXServer.getMXServer().systemUserInfo)
    // The evaluator receives the name of the pool thread that runs this job.
    val threadName = Thread.currentThread().name
    val evaluator = NotificationJobQueueEvaluator(mbo, logger, threadName)
    evaluator.evaluate(job)
  }
}
