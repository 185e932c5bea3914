/*
 * MySQL reader SQL for the push queue: selects up to batchSize rows that are neither in error nor
 * active, row-locked, under a named lock.
 */
package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.queue.mySqlLock
import com.vallezo.maximo.notify.queue.mySqlUnlock
import java.sql.Connection

class MySqlReaderSql: BulkByJvmPushReaderSql() {
    /**
     * LIMIT caps the rows where the DB2 version uses FETCH FIRST.
     */
    override fun selectionSql(batchSize: Int, orderBy: String): String {
        return """
            SELECT *
            FROM ispushqueue
            WHERE inerror = 0 and active = 0
            $orderBy
            LIMIT $batchSize
            FOR UPDATE
        """.trimIndent()
    }

    /**
     * Unlike DB2, the lock name is passed through, so lock and unlock must use the same name.
     */
    override fun lock(connection: Connection, lockName: String) {
        mySqlLock(connection, lockName)
    }

    override fun unlock(connection: Connection, lockName: String) {
        mySqlUnlock(connection, lockName)
    }
}
