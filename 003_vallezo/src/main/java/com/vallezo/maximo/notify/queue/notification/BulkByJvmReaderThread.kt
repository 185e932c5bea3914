/*
 * Adapts the generic JVM-bound bulk reader to the notification refresh queue. Each fetched row
 * becomes a NotificationJob, which is claimed for this processor by binding its identity. The job
 * is then handed to a BulkByJvmProcessor that feeds the shared writer queue. Ordering and batch
 * size come from runtime properties, and cleanup releases the jobs held under this processorKey.
 */
package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.queue.AbstractBulkByJvmReaderThread
import com.vallezo.maximo.notify.queue.AbstractBulkByJvmWriterThread.Payload
import com.vallezo.maximo.notify.queue.BulkByJvmReaderSql
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.getNullableLong
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch

class BulkByJvmReaderThread(
    threadName: String?,
    readerQueue: BlockingQueue<Runnable>,
    writerQueue: BlockingQueue<Payload<NotificationJob>>
) : AbstractBulkByJvmReaderThread<NotificationJob>(
    threadName,
    readerQueue,
    writerQueue,
    "Notification Queue Reader",
    "NOTIFICATION.Q",
    NotifyConstants.INFORMER_NRQP_LOGGER
) {
    override fun claimRecord(resultSet: ResultSet): NotificationJob =
        NotificationJob(
            resultSet.getLong("notifyrefreshqueuid"),
            when {
                // Flag precedence matters: a row with both isuserexpand and isuserrefresh set
                // becomes USEREXPAND, and a row is a RECORD job only when neither flag is set.
                resultSet.getBoolean("isuserexpand") -> NotificationJob.NotificationJobType.USEREXPAND
                resultSet.getBoolean("isuserrefresh") -> NotificationJob.NotificationJobType.USERREFRESH
                else -> NotificationJob.NotificationJobType.RECORD
            },
            resultSet.getLong("notifyid"),
            when {
                // Status checks run in order, so a row in error reports ERROR even if active or
                // locked is also true; when all three are false it is AVAILABLE.
                resultSet.getBoolean("inerror") -> NotificationJob.JobStatus.ERROR
                resultSet.getBoolean("active") -> NotificationJob.JobStatus.ACTIVE
                resultSet.getBoolean("locked") -> NotificationJob.JobStatus.LOCKED
                else -> NotificationJob.JobStatus.AVAILABLE
            },
            resultSet.getInt("errorcount"),
            resultSet.getNullableLong("recordid")
        )

    /**
     * Binds this thread's processor identity (host, mxName, threadName) and the job id as
     * parameters 1 to 4, and this order must match the placeholders of the claim statement.
     */
    override fun claimRecord(statement: PreparedStatement, job: NotificationJob) {
        statement.setString(1, processorKey.host)
        statement.setString(2, processorKey.mxName)
        statement.setString(3, processorKey.threadName)
        statement.setLong(4, job.jobId)
    }

    /**
     * Each job gets its own processor, and every processor shares the writer queue and the latch
     * the caller passes in.
     */
    override fun newRunnable(job: NotificationJob, latch: CountDownLatch): Runnable =
        BulkByJvmProcessor(job, writerQueue, latch)

    override fun cleanUpJobs() = NotificationJobManager.freeJobsForProcessor(processorKey)

    override fun getReaderSql(serverType: DbServerType): BulkByJvmReaderSql =
        newBulkByJvmReaderSql(serverType)

    override val processorCategory: String = "NOTIFICATION.Q"

    override fun getOrdering(): BulkByJvmReaderSql.OrderBy {
        // A missing property falls back to priority ordering. Matching is case-sensitive, so a
        // value such as FIFO is not recognized: it is logged and ends up as NONE.
        val orderingProp = PropUtil.getProp("informer.notification.queue.ordering")
        return when (val value = orderingProp?.asString() ?: "priority") {
            "priority" -> BulkByJvmReaderSql.OrderBy.PRIORITY
            "fifo" -> BulkByJvmReaderSql.OrderBy.FIFO
            "none" -> BulkByJvmReaderSql.OrderBy.NONE
            else -> {
                logger.error(
                    "Property 'informer.notification.queue.ordering' value '$value' is not recognized. " +
                        "Ordering will not be enforced."
                )
                BulkByJvmReaderSql.OrderBy.NONE
            }
        }
    }

    override fun getBatchSize(): Int {
        val batchSizeProp = PropUtil.getProp("informer.notification.queue.BatchSize")
        // A missing property uses defaultBatchSize, and the result is clamped to at least 1, so a
        // configured 0 or -5 becomes a batch of 1.
        return (batchSizeProp?.asInt() ?: defaultBatchSize).coerceAtLeast(1)
    }
}
