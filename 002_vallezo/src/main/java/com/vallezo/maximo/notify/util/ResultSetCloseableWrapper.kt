package com.vallezo.maximo.notify.util

import java.io.Closeable
import java.sql.ResultSet

/** Closeable wrapper for JDBC [ResultSet] */
class ResultSetCloseableWrapper(val resultSet: ResultSet) : Closeable {
    /**
     * Closing the wrapper closes the wrapped result set, so it fits APIs that accept only
     * java.io.Closeable.
     */
    override fun close() = resultSet.close()
}
