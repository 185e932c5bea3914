/*
 * Supplies the SQL Server statements for recording push outcomes: a sent row is deleted, a
 * retryable error resets the row to pending with host, node and threadname cleared, and a stop
 * marks it in error. Named locks are taken in shared mode, unlike the reader's exclusive mode.
 */
package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.queue.LockType
import com.vallezo.maximo.notify.queue.sqlServerLock
import com.vallezo.maximo.notify.queue.sqlServerUnlock
import java.sql.Connection

internal class SqlServerWriterSql : BulkByJvmPushWriterSql() {
    override fun successSql(): String {
        return "DELETE a \nFROM ispushqueue a WITH (rowlock, xlock) \nWHERE pushqueueid = ?"
    }

    /**
     * Parameters bind in the order errorcount, errormsg, pushqueueid.
     */
    override fun errorSql(): String {
        return """
            UPDATE a
            SET active = 0,
                inerror = 0,
                errorcount = ?, 
                errormsg = ?,
                host=null, 
                node=null, 
                threadname=null
            FROM ispushqueue a WITH (rowlock, xlock)
            WHERE pushqueueid = ?
        """.trimIndent()
    }

    /**
     * Setting inerror to 1 keeps the row out of the reader's selection, and host, node and
     * threadname are left unchanged.
     */
    override fun stopSql(): String {
        return """
            UPDATE a
            SET active = 0,
                inerror = 1,
                errorcount = ?, 
                errormsg = ?                 
            FROM ispushqueue a WITH (rowlock, xlock)
            WHERE pushqueueid = ?
        """.trimIndent()
    }

    override fun lock(connection: Connection, lockName: String) {
        sqlServerLock(connection, lockName, LockType.SHARED)
    }

    override fun unlock(connection: Connection, lockName: String) {
        sqlServerUnlock(connection, lockName)
    }
}
