package com.vallezo.maximo.notify.queue

import java.sql.Connection

/**
 * The writer prepares all three statements on one connection per batch, and calls lock and unlock
 * on that same connection around executing them, inside the open transaction.
 */
interface BulkByJvmWriterSql {

    /**
     * Builds the SQL required to flag a record as successfully processed.
     * @return the SQL required to flag a record as successfully processed.
     */
    fun successSql(): String

    /**
     * Builds the SQL required to flag a record as not processed successfully, but will be retried.
     * @return the SQL required to flag a record as not processed successfully, but will be retried.
     */
    fun errorSql(): String

    /**
     * Builds the SQL required to flag a record as not processed successfully, and the max number of attempts has been
     * exceeded.
     * @return the SQL required to flag a record as not processed successfully, and the max number of attempts has been
     *   exceeded.
     */
    fun stopSql(): String


    /**
     * Acquires the named lock.
     */
    fun lock(connection: Connection, lockName: String)

    /**
     * Releases the named lock.
     */
    fun unlock(connection: Connection, lockName: String)
}
