package com.vallezo.maximo.notify.util

import java.io.Closeable
import java.sql.Connection

/** Closeable wrapper for JDBC connection */
class ConnectionCloseableWrapper(val connection: Connection) : Closeable {
    /**
     * Closing the wrapper closes the wrapped connection, so it fits APIs that accept only
     * java.io.Closeable.
     */
    override fun close() = connection.close()
}
