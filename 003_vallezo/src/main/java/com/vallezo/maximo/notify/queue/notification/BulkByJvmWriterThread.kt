/*
 * Adapts the generic JVM-bound bulk writer to the notification queue. Payloads taken from the
 * writer queue have their job's outcome bound into the success, error or error-exceeded statement
 * that the base class hands over. The thread reads the same batch-size property as the
 * notification reader, so both sides use one configured size.
 */
package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.err.ErrorHandlerAccessor
import com.vallezo.maximo.notify.queue.AbstractBulkByJvmWriterThread
import com.vallezo.maximo.notify.queue.AbstractBulkByJvmWriterThread.Payload
import com.vallezo.maximo.notify.queue.BulkByJvmWriterSql
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.util.db.DbServerType
import java.sql.PreparedStatement
import java.util.concurrent.BlockingQueue

class BulkByJvmWriterThread(
    threadName: String?,
    writerQueue: BlockingQueue<Payload<NotificationJob>>,
    mErrorHandlerAccessor: ErrorHandlerAccessor
) : AbstractBulkByJvmWriterThread<NotificationJob>(
    threadName,
    writerQueue,
    mErrorHandlerAccessor,
    "Notification Queue Writer",
    "NOTIFICATION.Q",
    NotifyConstants.INFORMER_NRQP_LOGGER
) {
    /**
     * A job with no recorded error count is treated as having 0 errors.
     */
    override fun getCurrentErrorCount(payload: Payload<NotificationJob>): Int =
        payload.job.errorCount ?: 0

    /**
     * A success needs only the job id, bound as parameter 1.
     */
    override fun handleSuccess(statement: PreparedStatement, payload: Payload<NotificationJob>) {
        statement.setLong(1, payload.job.jobId)
    }

    override fun handleError(
        statement: PreparedStatement,
        payload: Payload<NotificationJob>,
        newErrorCount: Int,
        errorMessage: String
    ) {
        // Parameter order is count, message, then job id, and it must match the placeholders of
        // the error statement.
        statement.setInt(1, newErrorCount)
        statement.setString(2, errorMessage)
        statement.setLong(3, payload.job.jobId)
    }

    override fun handleErrorExceeded(
        statement: PreparedStatement,
        payload: Payload<NotificationJob>,
        newErrorCount: Int,
        errorMessage: String
    ) {
        // Binds exactly as handleError does; only the statement the caller passes in differs, so
        // both methods must stay in step with their SQL.
        statement.setInt(1, newErrorCount)
        statement.setString(2, errorMessage)
        statement.setLong(3, payload.job.jobId)
    }

    override fun getWriterSql(serverType: DbServerType): BulkByJvmWriterSql =
        newBulkByJvmWriterSql(serverType)

    override val processorCategory: String = "NOTIFICATION.Q"

    override fun getBatchSize(): Int {
        val batchSizeProp = PropUtil.getProp("informer.notification.queue.BatchSize")
        // Same clamp as the reader: a missing property gives defaultBatchSize, and any value below
        // 1 becomes 1.
        return (batchSizeProp?.asInt() ?: defaultBatchSize).coerceAtLeast(1)
    }
}
