/*
 * Holds one lazily opened SQLite connection, set up for WAL journaling and text dates, which
 * obtain hands to every caller and destroy closes. The driver is loaded at construction, so a
 * missing driver fails early as a configuration error.
 */
package com.vallezo.maximo.notify.util.db

import com.vallezo.maximo.notify.err.InformerConfException

import java.sql.Connection
import java.sql.DriverManager

import org.sqlite.SQLiteConfig

class SqliteDbConnectionAccessor(private val jdbcString: String,
                                 private val driverClassName: String): DbAccessorBase() {
    init {
        try {
            Class.forName(driverClassName)
        } catch (e: ClassNotFoundException) {
            throw InformerConfException("Expected SQLite driver not found", e)
        }
    }

    /**
     * On first access, if setting autoCommit throws, the fresh connection is closed before
     * rethrowing, so no half-configured handle is kept.
     */
    private val singleConnection by lazy {
        val config = SQLiteConfig()
        config.setSynchronous(SQLiteConfig.SynchronousMode.NORMAL)
        config.setJournalMode(SQLiteConfig.JournalMode.WAL)
        config.setDateClass(SQLiteConfig.DateClass.TEXT.value)
        config.setDateStringFormat("yyyy-MM-dd HH:mm:ss")
        DriverManager.getConnection(jdbcString, config.toProperties()).also {
            try {
                it.autoCommit = true
            } catch (e: Exception) {
                it.close()
                throw e
            }
        }
    }

    override val dbServerType: DbServerType = DbServerType.SQLITE

    override fun isMaximoDB(): Boolean = false

    override fun obtain(): Connection = singleConnection

    /**
     * Nothing is released here, because every caller shares the same connection.
     */
    override fun release(conn: Connection) {
        // do nothing
    }

    /**
     * If obtain was never called, this line opens the connection only to close it; close errors
     * are logged, not thrown.
     */
    override fun destroy() {
        try {
            singleConnection.close()
        } catch (e: Exception) {
            LOGGER.error("Error closing Connection", e)
        }
    }

}
