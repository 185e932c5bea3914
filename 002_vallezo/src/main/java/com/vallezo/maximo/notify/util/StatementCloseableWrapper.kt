package com.vallezo.maximo.notify.util

import java.io.Closeable
import java.sql.Statement

/**
 * Wraps a SQL statement so that it can be closed
 */
class StatementCloseableWrapper(val statement: Statement): Closeable {
    /**
     * Implementing Closeable lets callers close the statement with use, even when an exception is
     * thrown.
     */
    override fun close() {
        statement.close()
    }
}
