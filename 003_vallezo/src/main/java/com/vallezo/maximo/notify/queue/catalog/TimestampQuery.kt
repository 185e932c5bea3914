package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.ResultSetCloseableWrapper
import com.vallezo.maximo.notify.util.StatementCloseableWrapper
import com.vallezo.maximo.notify.util.db.DbServerType
import java.io.Reader
import java.sql.Clob
import java.sql.Connection
import java.sql.Date
import java.sql.Timestamp

/**
 * Given the provided SQL query string whose first column is of type [Timestamp], prepare the
 * statement on the given Connection and return that value from the first row, or null if the
 * query returns no rows.
 *
 * The specified set of [bindArgs] will be bound to the incoming query parameters on the
 * given [Connection] before executing.
 */
class TimestampQuery(private val query: String, private val bindArgs: List<Any?>?) : ((Connection) -> Timestamp?) {

    override fun invoke(conn: Connection): Timestamp? {
        val stmt = conn.prepareStatement(query)
        return StatementCloseableWrapper(stmt).use {
            // JDBC parameters are 1-based, so list index 0 binds parameter 1. A null argument
            // falls through to setObject.
            bindArgs?.forEachIndexed { index, it ->
                val position = index + 1
                when(it) {
                    is Boolean -> {
                        // On PostgreSQL a Boolean is bound as the integer 1 or 0; every other
                        // server gets setBoolean. The server type is looked up again for each
                        // Boolean argument.
                        if(DbServerType.identify(conn) == DbServerType.POSTGRESQL) {
                            stmt.setInt(position, if(it) 1 else 0)
                        } else {
                            stmt.setBoolean(position, it)
                        }
                    }
                    is Int -> stmt.setInt(position, it)
                    is Long -> stmt.setLong(position, it)
                    is Date -> stmt.setDate(position, it)
                    is java.util.Date -> stmt.setTimestamp(position, Timestamp(it.time))
                    is Timestamp -> stmt.setTimestamp(position, it)
                    is String -> stmt.setString(position, it)
                    is Clob -> stmt.setClob(position, it)
                    is Reader -> stmt.setClob(position, it)
                    else -> stmt.setObject(position, it)
                }
            }
            StatementCloseableWrapper(stmt).use {
                val resultSet = stmt.executeQuery()
                ResultSetCloseableWrapper(resultSet).use {
                    // Only the first row is read and any others are ignored. Null means either no
                    // rows or an SQL NULL in the first column.
                    if(resultSet.next()) {
                        resultSet.getTimestamp(1)
                    } else {
                        null
                    }
                }
            }
        }
    }
}
