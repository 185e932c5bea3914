/*
 * Supplies the batch selection SQL and delegates named locking to mySqlLock and mySqlUnlock.
 */
package com.vallezo.maximo.notify.queue.db

import com.vallezo.maximo.notify.queue.mySqlLock
import com.vallezo.maximo.notify.queue.mySqlUnlock
import java.sql.Connection

class MySqlReaderSql : BulkByJvmCatalogJobReaderSql() {
    override fun lock(connection: Connection, lockName: String) = mySqlLock(connection, lockName)
    override fun unlock(connection: Connection, lockName: String) = mySqlUnlock(connection, lockName)

    /**
     * Selects at most batchSize rows with jobstatus 0, in the order given by orderBy, and
     * row-locks them with FOR UPDATE.
     */
    override fun selectionSql(batchSize: Int, orderBy: String): String {
        return """
            SELECT *
            FROM iscatalogjobqueue
            WHERE jobstatus = 0
            $orderBy
            LIMIT $batchSize
            FOR UPDATE
        """.trimIndent()
    }

}
