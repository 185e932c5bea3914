/*
 * Writes the outcome of each processed push queue job back to the push queue table in batches, as
 * the push-specific subclass of AbstractBulkByJvmWriterThread. The base class supplies the
 * statements, and each hook here fills the parameters for one outcome. Success binds only the
 * queue id. An error binds the new error count, the message and the queue id. Success and exceeded
 * errors also stop the job's tracking, but a plain error leaves it tracked.
 */
package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.err.ErrorHandlerAccessor
import com.vallezo.maximo.notify.queue.AbstractBulkByJvmWriterThread
import com.vallezo.maximo.notify.queue.BulkByJvmWriterSql
import com.vallezo.maximo.notify.util.InformerTracking
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.util.db.DbServerType
import java.sql.PreparedStatement
import java.util.concurrent.BlockingQueue

/**
 * Writes the results of processed push queue jobs back to the push queue table in batches.
 */
class BulkByJvmWriterThread(threadName: String?, writerQueue: BlockingQueue<AbstractBulkByJvmWriterThread.Payload<PushQueueJob>>, mErrorHandlerAccessor: ErrorHandlerAccessor) : AbstractBulkByJvmWriterThread<PushQueueJob>(threadName, writerQueue, mErrorHandlerAccessor, "Push Queue Writer", "PUSH.Q", NotifyConstants.INFORMER_PUSH_LOGGER) {

    /**
     * A missing property falls back to defaultBatchSize, and the result is raised to at least 1,
     * so a configured 0 or -5 gives batches of 1.
     */
    override fun getBatchSize(): Int = (PropUtil.getProp("informer.push.queue.BatchSize")?.asInt() ?: defaultBatchSize).coerceAtLeast(1)

    override val processorCategory: String = "PUSH.Q"

    override fun getWriterSql(serverType: DbServerType): BulkByJvmWriterSql = newBulkByJvmWriterSql(serverType)

    /**
     * Only parameter 1, the queue id, is bound here, so the success statement keys on the id
     * alone.
     */
    override fun handleSuccess(statement: PreparedStatement, payload: Payload<PushQueueJob>) {
        statement.setLong(1, payload.job.queueId)
        InformerTracking.pushStop(payload.job.queueId)

    }

    /**
     * Tracking is not stopped here, unlike handleErrorExceeded, so the job stays tracked.
     */
    override fun handleError(statement: PreparedStatement, payload: Payload<PushQueueJob>, newErrorCount: Int, errorMessage: String) {
        statement.setInt(1, newErrorCount)
        statement.setString(2, errorMessage)
        statement.setLong(3, payload.job.queueId)
    }

    /**
     * Returns the count stored on the job when it was read, which is the count before this
     * failure.
     */
    override fun getCurrentErrorCount(payload: Payload<PushQueueJob>): Int = payload.job.errorCount

    /**
     * Binds the same three parameters in the same order as handleError and also stops tracking for
     * the job.
     */
    override fun handleErrorExceeded(statement: PreparedStatement, payload: Payload<PushQueueJob>, newErrorCount: Int, errorMessage: String) {
        statement.setInt(1, newErrorCount)
        statement.setString(2, errorMessage)
        statement.setLong(3, payload.job.queueId)
        InformerTracking.pushStop(payload.job.queueId)
    }
}
