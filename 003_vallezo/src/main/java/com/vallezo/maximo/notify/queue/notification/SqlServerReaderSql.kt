/*
 * Builds SQL Server SQL for claiming queue rows. TOP caps the batch, and row-level exclusive lock
 * hints hold the selected rows. Lock and unlock take and release a named lock in exclusive mode
 * through the shared SQL Server helpers.
 */
package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.queue.LockType
import com.vallezo.maximo.notify.queue.sqlServerLock
import com.vallezo.maximo.notify.queue.sqlServerUnlock

import java.sql.Connection

class SqlServerReaderSql: BulkByJvmNotificationReaderSql() {

    override fun selectionSql(batchSize: Int, orderBy: String): String {
        return """
          SELECT TOP(${batchSize}) * 
          FROM isnotifyrefreshqueue WITH (rowlock, xlock) 
          WHERE locked = 0 and active = 0 and inerror = 0
          ${orderBy}
        """.trimIndent()
    }

    override fun lock(connection: Connection, lockName: String) {
        sqlServerLock(connection,
            lockName,
            LockType.EXCLUSIVE
        )
    }

    override fun unlock(connection: Connection, lockName: String) {
        sqlServerUnlock(connection, lockName)
    }
}
