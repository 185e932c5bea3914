/*
 * Replaces the writer statements with alias-based forms that hold exclusive row locks, and takes
 * named locks as SHARED.
 */
package com.vallezo.maximo.notify.queue.db

import com.vallezo.maximo.notify.queue.LockType
import com.vallezo.maximo.notify.queue.sqlServerLock
import com.vallezo.maximo.notify.queue.sqlServerUnlock
import java.sql.Connection

class SqlServerWriterSql : BulkByJvmCatalogJobWriterSql() {
    /**
     * Success removes the queue row outright; the only parameter is iscatalogjobqueueid.
     */
    override fun successSql(): String {
        return """
            delete a
            from iscatalogjobqueue a WITH (rowlock, xlock) 
            where iscatalogjobqueueid = ?
        """.trimIndent()
    }

    /**
     * Binds errorcount, then the message, then the id; it resets jobstatus to 0 and clears
     * hostname, mxname and threadname, so the reader's jobstatus-0 query can select the row again.
     */
    override fun errorSql(): String {
        return """
            update a
            set errorcount = ?, 
                jobstatus = 0, 
                lasterrormsg = ?, 
                hostname = NULL, 
                mxname = NULL, 
                threadname = NULL 
            from iscatalogjobqueue a WITH (rowlock, xlock)
            where iscatalogjobqueueid = ?
        """.trimIndent()
    }

    /**
     * Uses the same parameter order as errorSql but sets jobstatus 3 and leaves the host and
     * thread columns untouched.
     */
    override fun stopSql(): String {
        return """
            update a
            set errorcount = ?, 
                jobstatus = 3, 
                lasterrormsg = ? 
            from iscatalogjobqueue a WITH (rowlock, xlock)
            where iscatalogjobqueueid = ?
        """.trimIndent()
    }

    override fun lock(connection: Connection, lockName: String) = sqlServerLock(connection, lockName, LockType.SHARED)
    override fun unlock(connection: Connection, lockName: String) = sqlServerUnlock(connection, lockName)

}
