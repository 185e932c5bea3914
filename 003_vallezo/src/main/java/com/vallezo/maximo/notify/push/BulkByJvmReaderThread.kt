/*
 * Claims push queue rows and turns each one into a task for the worker pool.
 * claimRecord(ResultSet) maps a row to a PushQueueJob, and claimRecord(PreparedStatement, job)
 * binds the claim UPDATE. newRunnable wraps the job in a BulkByJvmProcessor that shares the writer
 * queue. The batch size, FIFO ordering and SQL dialect come from the overrides here, and
 * cleanUpJobs frees rows still active for processorKey.
 */
package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.queue.AbstractBulkByJvmReaderThread
import com.vallezo.maximo.notify.queue.AbstractBulkByJvmWriterThread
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
        writerQueue: BlockingQueue<AbstractBulkByJvmWriterThread.Payload<PushQueueJob>>
) : AbstractBulkByJvmReaderThread<PushQueueJob>(
        threadName,
        readerQueue,
        writerQueue,
        "Push Queue Reader",
        "PUSH.Q",
        NotifyConstants.INFORMER_PUSH_LOGGER) {

    override fun cleanUpJobs() {
        PushQueueRepo.freeActiveJobsFor(processorKey)
    }

    override fun getBatchSize(): Int {
        val prop = PropUtil.getProp("informer.push.queue.BatchSize")
        // A null property value falls back to defaultBatchSize, and any result below 1 becomes 1,
        // so a setting of 0 or -5 gives a batch of 1.
        return (prop?.asInt() ?: defaultBatchSize).coerceAtLeast(1)
    }

    override fun getReaderSql(serverType: DbServerType): BulkByJvmReaderSql {
        return newBulkByJvmReaderSql(serverType)
    }

    override fun getOrdering() = BulkByJvmReaderSql.OrderBy.FIFO

    /**
     * JDBC getLong and getInt return 0 for SQL NULL, so a null pushqueueid or errorcount reads as
     * 0. pushtype must exactly match a PushType constant name, or valueOf throws.
     */
    override fun claimRecord(resultSet: ResultSet) = PushQueueJob(
            queueId = resultSet.getLong("pushqueueid"),
            pushDeviceId = resultSet.getNullableLong("pushdeviceid"),
            profileName = resultSet.getString("notifynum"),
            catalogName = resultSet.getString("catalog"),
            partitionName = resultSet.getString("partitionname"),
            langCode = resultSet.getString("langcode"),
            type = PushQueueManager.PushType.valueOf(resultSet.getString("pushtype")),
            errorCount = resultSet.getInt("errorcount"),
            trackingId = resultSet.getNullableLong("trackingId"),
            triggerObjectName = resultSet.getString("triggerobject"),
            triggerObjectId = resultSet.getNullableLong("triggerobjectid")
    )

    override val processorCategory = "PUSH.Q"

    /**
     * The positions follow claimSql: host, node (filled from mxName), threadname, then the id of
     * the row being claimed.
     */
    override fun claimRecord(statement: PreparedStatement, job: PushQueueJob) {
        statement.setString(1, processorKey.host)
        statement.setString(2, processorKey.mxName)
        statement.setString(3, processorKey.threadName)
        statement.setLong(4, job.queueId)
    }

    override fun newRunnable(job: PushQueueJob, latch: CountDownLatch): Runnable {
        return BulkByJvmProcessor(job, writerQueue, latch)
    }

}
