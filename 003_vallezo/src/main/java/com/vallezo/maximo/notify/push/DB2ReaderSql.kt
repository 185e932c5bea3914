/*
 * DB2 reader SQL for the push queue. It selects up to batchSize rows that are neither in error nor
 * active and locks them FOR UPDATE. It turns on DB2 no-wait mode in place of a named lock.
 */
package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.queue.db2DisableNoWait
import com.vallezo.maximo.notify.queue.db2EnableNoWait
import java.sql.Connection
import java.sql.SQLException

class DB2ReaderSql: BulkByJvmPushReaderSql() {

    override fun selectionSql(batchSize: Int, orderBy: String): String {
        return """
            SELECT *
            FROM ispushqueue
            WHERE inerror = 0 and active = 0
            $orderBy
            FETCH FIRST $batchSize ROWS ONLY
            FOR UPDATE
        """.trimIndent()
    }

    /**
     * lockName is not passed on; locking only turns on no-wait mode on the connection, and unlock
     * turns it off again.
     */
    override fun lock(connection: Connection, lockName: String) {
        db2EnableNoWait(connection)
    }

    override fun unlock(connection: Connection, lockName: String) {
        db2DisableNoWait(connection)
    }

    /**
     * For error code -911 this sleeps one second and returns true; any other code returns false at
     * once.
     */
    override fun handleException(exception: SQLException): Boolean {
        if (exception.errorCode == -911) {
            Thread.sleep(1_000)
            return true
        }
        return false
    }

}
