/*
 * Builds the batch selection with TOP and row-level exclusive table hints, and takes the named
 * lock in EXCLUSIVE mode.
 */
package com.vallezo.maximo.notify.queue.db

import com.vallezo.maximo.notify.queue.LockType
import com.vallezo.maximo.notify.queue.sqlServerLock
import com.vallezo.maximo.notify.queue.sqlServerUnlock
import java.sql.Connection

class SqlServerReaderSql : BulkByJvmCatalogJobReaderSql() {
    /**
     * The reader holds this named lock exclusively, while SqlServerWriterSql takes it as SHARED.
     */
    override fun lock(connection: Connection, lockName: String) = sqlServerLock(connection, lockName, LockType.EXCLUSIVE)
    override fun unlock(connection: Connection, lockName: String) = sqlServerUnlock(connection, lockName)

    override fun selectionSql(batchSize: Int, orderBy: String): String {
        return """
            SELECT TOP($batchSize) * 
            FROM iscatalogjobqueue WITH (rowlock, xlock) 
            WHERE jobstatus = 0
            $orderBy
        """.trimIndent()
    }
}
