/*
 * Reads catalog queue jobs from the database and turns each one into a task for worker threads.
 * The base reader runs the loop, and this class supplies the batch size, the ordering, the mapping
 * from row to job, and the parameters that claim a row for this thread. It also supplies the
 * runnable, which hands its result to the writer queue it shares with BulkByJvmWriterThread.
 */
package com.vallezo.maximo.notify.queue.db

import com.vallezo.maximo.notify.queue.AbstractBulkByJvmReaderThread
import com.vallezo.maximo.notify.queue.AbstractBulkByJvmWriterThread
import com.vallezo.maximo.notify.queue.BulkByJvmReaderSql
import com.vallezo.maximo.notify.queue.catalog.CatalogJobRepo
import com.vallezo.maximo.notify.queue.catalog.CatalogQueueJob
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.getNullableLong
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch

class BulkByJvmReaderThread(threadName: String?,
                            readerQueue: BlockingQueue<Runnable>,
                            writerQueue: BlockingQueue<AbstractBulkByJvmWriterThread.Payload<CatalogQueueJob>>)
    : AbstractBulkByJvmReaderThread<CatalogQueueJob>(threadName,
        readerQueue,
        writerQueue,
        "Catalog Queue Reader",
        "CATALOG.Q",
        NotifyConstants.INFORMER_CRQP_LOGGER) {

    /**
     * Releases jobs still claimed under this reader's processorKey, which holds the same host,
     * mxName and threadName values bound in claimRecord(statement, job).
     */
    override fun cleanUpJobs() {
        CatalogJobRepo.freeJobsFor(processorKey)
    }

    override fun getBatchSize(): Int {
        val prop = PropUtil.getProp("informer.max.QueueBatchSize")
        // A missing property falls back to defaultBatchSize, and any value below 1 is raised to 1,
        // so a setting of 0 or -5 gives a batch of 1.
        return (prop?.asInt() ?: defaultBatchSize).coerceAtLeast(1)
    }

    override fun getReaderSql(serverType: DbServerType): BulkByJvmReaderSql {
        return newBulkByJvmReaderSql(serverType)
    }

    override fun getOrdering(): BulkByJvmReaderSql.OrderBy {
        val prop = PropUtil.getProp("informer.catalog.queue.ordering")
        val value = prop?.asString() ?: "priority"
        // Matching is exact and case-sensitive, so "FIFO" or " fifo" falls through to the error
        // below and ordering becomes NONE.
        when (value) {
            "priority" -> return BulkByJvmReaderSql.OrderBy.PRIORITY
            "fifo" -> return BulkByJvmReaderSql.OrderBy.FIFO
            "none" -> return BulkByJvmReaderSql.OrderBy.NONE
        }
        logger.error("Property 'informer.catalog.queue.ordering' value '$value' is not recognized. Ordering will not " +
                "be enforced.")
        return BulkByJvmReaderSql.OrderBy.NONE
    }

    override fun claimRecord(resultSet: ResultSet): CatalogQueueJob {
        return resultSet.run {
            // Only parent and recordid go through getNullableLong and keep SQL NULL as null; under
            // JDBC, getLong and getInt return 0 for a NULL column.
            CatalogQueueJob(jobId = getLong("iscatalogjobqueueid"),
                    jobType = getInt("jobtype"),
                    errorCount = getInt("errorcount"),
                    catalogid = getLong("catalogid"),
                    revision = getLong("revision"),
                    parent = getNullableLong("parent"),
                    recordid = getNullableLong("recordid"),
                    langCode = getString("langcode"),
                    whereClause = getString("whereclause"))
        }
    }

    override val processorCategory: String
        get() = "CATALOG.Q"

    override fun claimRecord(statement: PreparedStatement, job: CatalogQueueJob) {
        statement.run {
            // Parameter positions must match the placeholders of the claim statement built by
            // newBulkByJvmReaderSql. Only the job id changes from job to job, and the other values
            // identify this reader thread.
            setInt(1, 2)
            setString(2, processorKey.host)
            setString(3, processorKey.mxName)
            setString(4, processorKey.threadName)
            setLong(5, job.jobId)
        }
    }

    override fun newRunnable(job: CatalogQueueJob, latch: CountDownLatch): Runnable {
        // Each processor gets the writerQueue shared with the writer thread and the latch that the
        // caller passes in for this batch.
        return BulkByJvmProcessor(job, writerQueue, latch)
    }
}
