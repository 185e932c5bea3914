/*
 * Supplies SQL Server statements that finish a queue row, each bound by notifyrefreshqueuid and
 * using row-level exclusive lock hints. Success deletes the row, error releases it for another
 * attempt, and stop parks it as in error.
 */
package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.queue.LockType
import com.vallezo.maximo.notify.queue.sqlServerLock
import com.vallezo.maximo.notify.queue.sqlServerUnlock

import java.sql.Connection

class SqlServerWriterSql: BulkByJvmNotificationWriterSql() {

    override fun successSql(): String {
        return """
            DELETE a 
            FROM isnotifyrefreshqueue a WITH (rowlock, xlock) 
            WHERE notifyrefreshqueuid = ?
        """.trimIndent()
    }

    /**
     * Clears every flag, including inerror, along with host, node and thread name, so the row
     * matches the reader's idle filter again. The parameters are error count, message and id.
     */
    override fun errorSql(): String {
        return """
            UPDATE a
            SET active = 0, 
                locked = 0, 
                inerror = 0, 
                errorcount = ?, 
                lasterrormsg = ?, 
                host=null, 
                node=null, 
                threadname=null
            FROM isnotifyrefreshqueue a WITH (rowlock, xlock)
            WHERE notifyrefreshqueuid = ?
        """.trimIndent()
    }

    /**
     * Sets inerror to 1, which the reader's filter excludes, and leaves host, node and thread name
     * as they were.
     */
    override fun stopSql(): String {
        return """
            UPDATE a
            SET active = 0, 
                locked = 0, 
                inerror = 1, 
                errorcount = ?, 
                lasterrormsg = ?
            FROM isnotifyrefreshqueue a WITH (rowlock, xlock)
            WHERE notifyrefreshqueuid = ?
        """.trimIndent()
    }

    /**
     * Writers take the named lock in shared mode, whereas the reader takes it exclusive.
     */
    override fun lock(connection: Connection, lockName: String) {
        sqlServerLock(connection, lockName, LockType.SHARED)
    }

    override fun unlock(connection: Connection, lockName: String) {
        sqlServerUnlock(connection, lockName)
    }
}
