/*
 * Gives the bulk JVM notification reader its MySQL query and named locking.
 */
package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.queue.mySqlLock
import com.vallezo.maximo.notify.queue.mySqlUnlock

import java.sql.Connection

class MySqlReaderSql : BulkByJvmNotificationReaderSql() {
    /**
     * Picks up to batchSize rows that are unlocked, inactive and not in error. orderBy is pasted
     * in as is, so pass a full ORDER BY clause or an empty string.
     */
    override fun selectionSql(batchSize: Int, orderBy: String): String {
        return """
            SELECT *
            FROM isnotifyrefreshqueue
            WHERE locked = 0 and active = 0 and inerror = 0
            $orderBy
            LIMIT $batchSize
            FOR UPDATE
        """.trimIndent()
    }

    /**
     * Lock and unlock pass the same connection and lockName to the MySQL helpers.
     */
    override fun lock(connection: Connection, lockName: String) = mySqlLock(connection, lockName)
    override fun unlock(connection: Connection, lockName: String) = mySqlUnlock(connection, lockName)
}
