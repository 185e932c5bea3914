/*
 * Supplies the DB2 variant of the bulk notification reader SQL. A batch of idle queue rows is
 * selected FOR UPDATE, no-wait is turned on and off in place of a named lock, and error code -911
 * is reported as handled after a one-second pause.
 */
package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.queue.db2DisableNoWait
import com.vallezo.maximo.notify.queue.db2EnableNoWait
import java.sql.Connection
import java.sql.SQLException

class DB2ReaderSql : BulkByJvmNotificationReaderSql() {

    /**
     * orderBy is inserted verbatim between the WHERE filter and the FETCH limit.
     */
    override fun selectionSql(batchSize: Int, orderBy: String): String {
        return """
            SELECT *
            FROM isnotifyrefreshqueue
            WHERE locked = 0 and active = 0 and inerror = 0
            $orderBy
            FETCH FIRST $batchSize ROWS ONLY
            FOR UPDATE
        """.trimIndent()
    }

    /**
     * lockName is ignored here, so unlock must restore the connection's wait setting.
     */
    override fun lock(connection: Connection, lockName: String) {
        db2EnableNoWait(connection)
    }

    override fun unlock(connection: Connection, lockName: String) {
        db2DisableNoWait(connection)
    }

    @Throws(SQLException::class)
    override fun handleException(exception: SQLException): Boolean {
        return if (exception.errorCode == -911) {
            Thread.sleep(1000)
            true
        } else {
            false
        }
    }

}
