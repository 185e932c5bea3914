/*
 * Wraps vendor-specific SQL for named locks and sequence values on a plain JDBC Connection. The
 * SQL Server and MySQL lock helpers call database functions through JDBC escape syntax, read the
 * integer result from parameter 1, and throw IllegalStateException on a failure code. The locks
 * are held per session, so unlock must run on the same connection that locked. DB2 gets no named
 * lock, only a session switch for lock waiting.
 */
package com.vallezo.maximo.notify.queue

import com.vallezo.maximo.notify.util.StatementCloseableWrapper
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.executeUpdate
import java.sql.Connection

fun sqlServerLock(connection: Connection, lockName: String, lockType: LockType) {
    connection.prepareCall("{ ? = call sp_getapplock(?, ?, 'Session') } ").use {
        // 4 = java.sql.Types.INTEGER
        it.registerOutParameter(1, 4)
        it.setString(2, lockName)
        when (lockType) {
            LockType.EXCLUSIVE -> it.setString(3, "Exclusive")
            LockType.SHARED -> it.setString(3, "Shared")
        }
        it.execute()
        // sp_getapplock returns 0 or 1 when the lock is granted and a negative code otherwise, so
        // only negatives throw.
        if (it.getInt(1) < 0) {
            throw IllegalStateException("Unable to claim $lockName ($lockType).  Return Code: ${it.getInt(1)}")
        }
    }
}

fun sqlServerUnlock(connection: Connection, lockName: String) {
    connection.prepareCall("{ ? = call sp_releaseapplock(?, 'Session') } ").use {
        it.setString(2, lockName)
        it.registerOutParameter(1, 4)
        it.execute()
        // sp_releaseapplock returns 0 on success, so any other code throws.
        if (it.getInt(1) != 0) {
            throw IllegalStateException("Unable to release $lockName.  Return Code: ${it.getInt(1)}")
        }
    }
}

fun mySqlLock(connection: Connection, lockName: String) {
    connection.prepareCall("{ ? = call GET_LOCK(?, 60) } ").use {
        it.setString(2, lockName)
        it.registerOutParameter(1, 4)
        it.execute()
        // GET_LOCK waits up to 60 seconds and returns 1 on success, 0 on timeout or NULL on error;
        // getInt reads NULL as 0, so wasNull picks the message text.
        if (it.getInt(1) != 1) {
            throw IllegalStateException("Unable to claim $lockName.  Return Code: ${if (it.wasNull()) "null" else it.getInt(1).toString()}")
        }
    }
}

fun mySqlUnlock(connection: Connection, lockName: String) {
    connection.prepareCall("{ ? = call RELEASE_LOCK(?) } ").use {
        it.setString(2, lockName)
        it.registerOutParameter(1, 4)
        it.execute()
        if (it.getInt(1) != 1) {
            throw IllegalStateException("Unable to release $lockName.  Return Code: ${if (it.wasNull()) "null" else it.getInt(1).toString()}")
        }
    }
}

fun db2EnableNoWait(connection: Connection) {
    // With NOT WAIT, a statement that meets a held lock fails at once instead of waiting.
    connection.executeUpdate("SET CURRENT LOCK TIMEOUT NOT WAIT")
}

fun db2DisableNoWait(connection: Connection) {
    // NULL returns the session to the database's configured lock timeout, undoing db2EnableNoWait.
    connection.executeUpdate("SET CURRENT LOCK TIMEOUT NULL")
}

fun nextSequenceValue(connection: Connection, sequenceName: String): Long {
    // Only these four server types have a query; any other, MySQL included, throws before a
    // statement is created.
    val query = when (DbServerType.identify(connection)) {
        DbServerType.ORACLE -> "select $sequenceName.nextval from dual"
        DbServerType.MSSQL -> "select NEXT VALUE FOR $sequenceName"
        DbServerType.DB2 -> "select NEXT VALUE FOR $sequenceName from SYSIBM.SYSDUMMY1"
        DbServerType.POSTGRESQL -> "select nextval('$sequenceName')"
        else -> throw IllegalStateException("Unsupported database type.")
    }
    val statement = connection.createStatement()
    // the wrapper closes the statement when done
    return StatementCloseableWrapper(statement).use {
        val rs = statement.executeQuery(query)
        // Only the first column of the first row is read.
        if (rs.next()) {
            rs.getLong(1)
        } else {
            throw IllegalStateException("Unable to find a value for sequence $sequenceName.")
        }
    }
}
