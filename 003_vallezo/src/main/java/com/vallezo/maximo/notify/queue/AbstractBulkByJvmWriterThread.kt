/*
 * Runs as a low-priority background thread that takes finished job results from a blocking queue
 * and records their outcomes in the database in batches. Each pass waits up to one second for a
 * first payload, then drains more without blocking until getBatchSize() is reached. Each payload
 * is bound into one of three JDBC batches (success, retry, or stop), depending on its Result and
 * its error count. All three batches run under a named lock and are committed in one transaction.
 * Subclasses supply the dialect SQL and the parameter binding, while counters are read and reset
 * by the monitoring call.
 */
package com.vallezo.maximo.notify.queue

import com.vallezo.maximo.notify.err.ErrorHandlerAccessor
import com.vallezo.maximo.notify.util.InformerThread
import com.vallezo.maximo.notify.util.InformerThreadGroup
import com.vallezo.maximo.notify.util.ProcessorMonitorable
import com.vallezo.maximo.notify.util.ProcessorState
import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.util.db.DbConnectionAccessor
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.repeatOnDeadlock

import java.sql.PreparedStatement
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit

import psdi.util.logging.MXLogger

/**
 * Thread that writes the results of processed queue jobs to the database in batches.
 */
abstract class AbstractBulkByJvmWriterThread<T>(
    threadName: String?,
    private val writerQueue: BlockingQueue<Payload<T>>,
    private val mErrorHandlerAccessor: ErrorHandlerAccessor,
    protected val logName: String,
    private val lockName: String,
    logger: MXLogger
) : InformerThread(InformerThreadGroup.getInformerThreadGroup(), threadName, logger),
    ProcessorMonitorable {
    /**
     * One finished job with its outcome and an execution time, which is summed into
     * cummulativeTimeAvg and reported as average time per record.
     */
    data class Payload<T>(
        val job: T,
        val jobEvaluation: Result<*>,
        val executionTime: Long
    )

    /**
     * Fallback limit used when the informer.queue.maxerror property is absent.
     */
    private val defaultMaxErrors = 5
    protected val defaultBatchSize = 50

    /**
     * recordsSeenTotal is never reset, while the two average counters are cleared by resetAverage
     * after each performance log.
     */
    var recordsSeenTotal = 0L
        private set
    var cummulativeTimeAvg = 0L
        private set
    var recordsSeenAvg = 0L
        private set

    // current processing state of the thread, reported for monitoring.
    var currentState = ProcessorState.STARTING
        private set

    init {
        this.priority = Thread.MIN_PRIORITY
    }

    /**
     * Exceptions from a pass are logged and the loop continues, so one failed batch does not end
     * the thread; only a shutdown request does.
     */
    override fun runInformerTask() {
        while (!shutdownRequested()) {
            try {
                processQueue()
            } catch (exception: Exception) {
                logger.warn ("An unhandled error occurred.", exception)
            }
        }
    }

    private fun getDbAccessor() : DbConnectionAccessor {
        return DbConnectionManager.getInstance().queueConnection
    }

    private fun processQueue() {
        // The SQL is chosen on each pass from the queue connection's current server type.
        val writerSql = getWriterSql(getDbAccessor().dbServerType)
        currentState = ProcessorState.WAITING
        logger.debug("Entering WAITING state.")
        // Block until a record is available to be written or until one second elapses.
        // The timeout is necessary to check for thread termination.
        val wakeUpPayload = safePoll(1L, TimeUnit.SECONDS) ?: return

        // once a record has arrived, process it together with the rest of the batch.
        currentState = ProcessorState.RUNNING
        logger.debug("Entering RUNNING state.")
        getDbAccessor().useConn { conn ->
            val autoCommitWasEnabled = conn.autoCommit
            try {
                // Turning autocommit off lets all three batches commit or roll back together. If
                // it was already off, rollback discards any work left pending on the connection
                // before this batch starts.
                if (autoCommitWasEnabled) {
                    conn.autoCommit = false
                } else {
                    conn.rollback()
                }

                conn.prepareStatement(writerSql.successSql()).use { successStatement ->
                    conn.prepareStatement(writerSql.errorSql()).use { errorStatement ->
                        conn.prepareStatement(writerSql.stopSql()).use { stopStatement ->

                            var payload: Payload<T>? = wakeUpPayload
                            var batchItem = 0
                            // The payload that woke the thread is handled first. Later ones come
                            // from a non-blocking poll, which returns null when the queue is empty
                            // and so ends the loop. For example, with a batch size of 50 and 3
                            // payloads queued, 4 rows are bound.
                            while (payload != null) {
                                logger.debug("Retrieved ${payload.job} of queue.")
                                recordsSeenTotal++
                                recordsSeenAvg++
                                cummulativeTimeAvg += payload.executionTime
                                // batchItem includes the current payload and is compared with
                                // getBatchSize() after it is bound.
                                batchItem++

                                if (payload.jobEvaluation.isSuccess) {
                                    handleSuccess(successStatement, payload)
                                    successStatement.addBatch()
                                } else if (payload.jobEvaluation.isFailure) {
                                    val exception = payload.jobEvaluation.exceptionOrNull()
                                    val errMsg = exception?.message ?: "Unknown error"
                                    mErrorHandlerAccessor.getErrorHandler().handleError(exception)
                                    val prop = PropUtil.getProp("informer.queue.maxerror")
                                    val maxErrorCount = prop?.asInt() ?: defaultMaxErrors
                                    // The count comes from the payload before this failure. With a
                                    // maximum of 5, a stored count of 3 gives 4 and the row is
                                    // queued for retry, while a stored count of 4 gives 5 and the
                                    // stop statement is used.
                                    val newErrorCount = getCurrentErrorCount(payload) + 1
                                    if (newErrorCount < maxErrorCount) {
                                        handleError(errorStatement, payload, newErrorCount, errMsg)
                                        errorStatement.addBatch()
                                    } else {
                                        handleErrorExceeded(stopStatement, payload, newErrorCount, errMsg)
                                        stopStatement.addBatch()
                                    }
                                }

                                // Retrieve more records from the queue if we have not yet met the batch size.
                                val nextPayload = if (batchItem < getBatchSize()) writerQueue.poll() else null
                                payload = nextPayload
                            }

                            // Hold the writer lock while the batches are executed
                            writerSql.lock(conn, lockName)
                            // The lock is held only while the batches execute, not while payloads
                            // are bound.
                            try {
                                // The batches run in success, error, stop order inside
                                // repeatOnDeadlock.
                                conn.repeatOnDeadlock {
                                    successStatement.executeBatch()
                                    errorStatement.executeBatch()
                                    stopStatement.executeBatch()
                                }
                            } finally {
                                // The unlock sits in finally, so the lock is released even when
                                // execution throws. It is also released before the commit.
                                writerSql.unlock(conn, lockName)
                            }
                        }
                    }
                }

                // The commit is reached only when binding and execution did not throw.
                conn.commit()
            } finally {
                // After a commit, this rollback has nothing left to undo. After an exception, it
                // discards the partially written batch before autocommit is restored.
                conn.rollback()
                // restore autocommit setting to original value
                if (autoCommitWasEnabled) {
                    conn.autoCommit = true
                }
            }
        }
    }

    fun resetAverage() {
        recordsSeenAvg = 0
        cummulativeTimeAvg = 0
    }

    /**
     * An interrupt is turned into null, so the caller treats it like a timeout and goes back to
     * check shutdownRequested.
     */
    private fun safePoll(timeout: Long, timeUnit: TimeUnit): Payload<T>? {
        return try {
            writerQueue.poll(timeout, timeUnit)
        } catch (_: InterruptedException) {
            null
        }
    }

    /**
     * Retrieves the maximum number of records written in one batch.
     * @return the maximum number of records written in one batch.
     */
    protected abstract fun getBatchSize(): Int

    protected abstract fun handleSuccess(
        statement: PreparedStatement,
        payload: Payload<T>
    )

    protected abstract fun handleError(
        statement: PreparedStatement,
        payload: Payload<T>,
        newErrorCount: Int,
        errorMessage: String
    )

    protected abstract fun handleErrorExceeded(
        statement: PreparedStatement,
        payload: Payload<T>,
        newErrorCount: Int,
        errorMessage: String
    )

    /**
     * Returns the attempts already recorded for this job. The writer adds one and compares the
     * result with informer.queue.maxerror.
     */
    protected abstract fun getCurrentErrorCount(payload: Payload<T>) : Int

    /**
     * Retrieves the Writer-specific SQL objects for the current database.
     * @param serverType the type of SQL dialect.
     * @return the Writer-specific SQL objects for the current database.
     */
    protected abstract fun getWriterSql(serverType: DbServerType): BulkByJvmWriterSql

    override val processorState : ProcessorState get() {
        return currentState
    }

    override val processorType : String get() {
        return "Writer"
    }

    override fun logAdditionalInformation() {
        // The zero check avoids dividing by zero when no records were seen. For example, 3000
        // summed over 200 records logs 15.
        val avgWriterQueue = (if (recordsSeenAvg == 0L) 0L else (cummulativeTimeAvg/recordsSeenAvg))
        logger.info("$logName Performance: Total: ${recordsSeenTotal}; Average Time in Queue (ms/record): ${avgWriterQueue}; Queue Size: ${writerQueue.size}")
        resetAverage()
    }
}
