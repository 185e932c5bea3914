/*
 * Lends JDBC connections from the subclass's obtain and release hooks, and every use path releases
 * the connection in a finally block, so it is handed back even when the callback throws. The plain
 * and suspendable uses roll back any open transaction before and after the callback, which
 * discards work the callback did not commit. Transaction turns auto-commit off, commits when the
 * block returns and rolls back otherwise. The callback-interface overloads forward to the lambda
 * form, passing dbServerType along.
 */
package com.vallezo.maximo.notify.util.db

import com.vallezo.maximo.notify.util.NotifyConstants
import psdi.util.MXException
import psdi.util.logging.MXLogger
import java.rmi.RemoteException
import java.sql.Connection
import java.sql.SQLException

abstract class DbAccessorBase : DbConnectionAccessor {
    
    override val LOGGER : MXLogger = NotifyConstants.INFORMER_LOGGER!!
    
    @Throws(RemoteException::class, MXException::class, SQLException::class)
    override fun <T> useConn(callback: DataUtils.DbConnectionCallback<T>): T =
            useConn { conn ->
                callback.useConnection(conn, dbServerType)
            }
    
    @Throws(RemoteException::class, MXException::class, SQLException::class)
    override fun useConn(callback: DataUtils.DbConnectionConsumer) {
        useConn { conn ->
            callback.useConnection(conn, dbServerType)
        }
    }
    
    @Throws(RemoteException::class, MXException::class, SQLException::class)
    override fun <R> useConn(block: (Connection) -> R): R {
        val conn = obtain()
        try {
            // Rolling back first means the block starts with no leftover uncommitted work on this
            // connection.
            if (!conn.autoCommit) {
                conn.rollback()
            }
            return block(conn)
        } finally {
            try {
                // Anything the block did not commit is discarded here, and the nested finally
                // still releases the connection if rollback throws.
                if (!conn.autoCommit) {
                    conn.rollback()
                }
            } finally {
                release(conn)
            }
        }
    }
    
    override suspend fun <R> useConnSuspendable(block: suspend (Connection) -> R): R {
        val conn = obtain()
        try {
            if (!conn.autoCommit) {
                conn.rollback()
            }
            return block(conn)
        } finally {
            try {
                if (!conn.autoCommit) {
                    conn.rollback()
                }
            } finally {
                release(conn)
            }
        }
    }
    
    override suspend fun <R> transaction(
            block: suspend (Connection) -> R
    ): R {
        val conn = obtain()
        try {
            // Remembered so the connection is released in the auto-commit mode it arrived in.
            val autoCommitWasEnabled = conn.autoCommit
            try {
                if (autoCommitWasEnabled) {
                    conn.autoCommit = false
                } else {
                    conn.rollback()
                }
                return block(conn).also { conn.commit() }
            } finally {
                // After a successful commit this rollback has nothing to undo; if the block or
                // commit threw, it discards the block's changes.
                conn.rollback()
                if (autoCommitWasEnabled) {
                    conn.autoCommit = true
                }
            }
        } finally {
            release(conn)
        }
    }
    
    @Throws(SQLException::class)
    protected abstract fun obtain(): Connection
    
    @Throws(SQLException::class, MXException::class)
    protected abstract fun release(conn: Connection)
    
}
