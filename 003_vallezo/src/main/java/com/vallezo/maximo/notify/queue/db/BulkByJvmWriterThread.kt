/*
 * Writes back the outcome of catalog queue jobs that arrive on the writer queue, which
 * BulkByJvmProcessor instances fill. The base writer drains payloads and decides which handler
 * runs. This class binds parameters for the success, error and error-exceeded statements from
 * newBulkByJvmWriterSql, reports the error count read at claim time and sets the batch size.
 */
package com.vallezo.maximo.notify.queue.db

import com.vallezo.maximo.notify.err.ErrorHandlerAccessor
import com.vallezo.maximo.notify.queue.AbstractBulkByJvmWriterThread
import com.vallezo.maximo.notify.queue.BulkByJvmWriterSql
import com.vallezo.maximo.notify.queue.catalog.CatalogQueueJob
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.util.db.DbServerType
import java.sql.PreparedStatement
import java.util.concurrent.BlockingQueue

class BulkByJvmWriterThread(threadName: String?,
                            writerQueue: BlockingQueue<AbstractBulkByJvmWriterThread.Payload<CatalogQueueJob>>,
                            mErrorHandlerAccessor: ErrorHandlerAccessor)
    : AbstractBulkByJvmWriterThread<CatalogQueueJob>(threadName,
        writerQueue,
        mErrorHandlerAccessor,
        "Catalog Queue Writer",
        "CATALOG.Q",
        NotifyConstants.INFORMER_CRQP_LOGGER) {

    override fun getBatchSize(): Int {
        val prop = PropUtil.getProp("informer.max.QueueBatchSize")
        // Uses the same property key as the reader, so both batch sizes follow one setting. A
        // missing value gives defaultBatchSize, and a value below 1 becomes 1.
        return (prop?.asInt() ?: defaultBatchSize).coerceAtLeast(1)
    }

    override val processorCategory: String
        get() = "CATALOG.Q"

    override fun handleSuccess(statement: PreparedStatement, payload: Payload<CatalogQueueJob>) {
        statement.run {
            // Success binds only the job id, so the success SQL must have that id as its single
            // placeholder.
            setLong(1, payload.job.jobId)
        }
    }

    override fun handleError(statement: PreparedStatement, payload: Payload<CatalogQueueJob>, newErrorCount: Int, errorMessage: String) {
        statement.run {
            // The order is count, message, then id, and the error SQL must use its placeholders in
            // that same order.
            setInt(1, newErrorCount)
            setString(2, errorMessage)
            setLong(3, payload.job.jobId)
        }
    }

    override fun handleErrorExceeded(statement: PreparedStatement, payload: Payload<CatalogQueueJob>, newErrorCount: Int, errorMessage: String) {
        statement.run {
            // Binds the same three values in the same order as handleError, so the two handlers
            // differ only in the statement the base class prepares.
            setInt(1, newErrorCount)
            setString(2, errorMessage)
            setLong(3, payload.job.jobId)
        }
    }

    override fun getCurrentErrorCount(payload: Payload<CatalogQueueJob>): Int {
        // Returns the errorcount read when the row was claimed, not a fresh value from the
        // database.
        return payload.job.errorCount
    }

    override fun getWriterSql(serverType: DbServerType): BulkByJvmWriterSql {
        return newBulkByJvmWriterSql(serverType)
    }
}
