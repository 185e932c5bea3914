package com.vallezo.maximo.notify.queue

import java.sql.Connection
import java.sql.SQLException

/**
 * Provides SQL logic that supports queue management.
 */
interface BulkByJvmReaderSql {

    /**
     * Builds a parameterized SQL SELECT statement for selecting records to claim.
     * @param batchSize the number of records to be included in the batch.
     * @param orderBy the ordering clause to apply to the selection.
     */
    fun selectionSql(batchSize: Int, orderBy: String): String

    /**
     * Produces the ordering text that is passed as orderBy to selectionSql.
     */
    fun orderBySql(orderBy: OrderBy) : String

    /**
     * Builds a parameterized SQL UPDATE statement for claiming a set of records.
     * @return a parameterized SQL UPDATE statement for claiming a set of records.
     */
    fun claimSql(): String

    /**
     * Declared to throw SQLException so an implementation may rethrow errors it does not handle.
     */
    @Throws (SQLException::class)
    fun handleException(exception: SQLException): Boolean

    /**
     * Acquires the named lock.
     */
    fun lock(connection: Connection, lockName: String)

    /**
     * Releases the named lock.
     */
    fun unlock(connection: Connection, lockName: String)

    enum class OrderBy {
        PRIORITY,
        FIFO,
        NONE
    }
}
