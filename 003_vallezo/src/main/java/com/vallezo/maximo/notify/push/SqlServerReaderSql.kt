/*
 * Supplies the SQL Server statements for claiming push queue rows: up to batchSize rows that are
 * neither active nor in error, row-locked exclusively, with the named lock taken in exclusive
 * mode.
 */
package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.queue.LockType
import com.vallezo.maximo.notify.queue.sqlServerLock
import com.vallezo.maximo.notify.queue.sqlServerUnlock
import java.sql.Connection

internal class SqlServerReaderSql : BulkByJvmPushReaderSql() {
    override fun selectionSql(batchSize: Int, orderBy: String) = """
            SELECT TOP($batchSize) *
            FROM ispushqueue WITH (rowlock, xlock)            
            WHERE inerror = 0 and active = 0
            $orderBy
        """.trimIndent()

    override fun lock(connection: Connection, lockName: String) {
        sqlServerLock(connection, lockName, LockType.EXCLUSIVE)
    }

    override fun unlock(connection: Connection, lockName: String) {
        sqlServerUnlock(connection, lockName)
    }
}
