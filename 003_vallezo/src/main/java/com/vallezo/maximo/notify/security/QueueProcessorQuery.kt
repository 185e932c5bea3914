/*
 * Runs a parameterized SQL query on a JDBC connection and maps each result row to a ProcessorId
 * made of a category and a host/mxname/name ProcessorKey. The query object is itself a function of
 * Connection. Calling it binds the arguments by type, executes the query, and closes the statement
 * and result set before returning.
 */
package com.vallezo.maximo.notify.security

import com.vallezo.maximo.notify.queue.ProcessorKey
import com.vallezo.maximo.notify.util.db.DbServerType
import java.io.Reader
import java.sql.Clob
import java.sql.Connection
import java.sql.Timestamp

data class ProcessorId(val category: String, val processorKey: ProcessorKey)

data class QueueProcessorQuery(private val query: String, private val bindArgs: List<Any?>?) : (Connection) -> List<ProcessorId> {
    override fun invoke(conn: Connection): List<ProcessorId> {
        // Parameter indexes are idx + 1 because JDBC numbers them from 1. A null bindArgs binds
        // nothing.
        return conn.prepareStatement(query).use { stmt ->
            bindArgs?.forEachIndexed { idx, obj ->
                when(obj) {
                    is Boolean -> {
                        // On PostgreSQL a Boolean is bound as 1 or 0 through setInt, and other
                        // servers get setBoolean. The server type is identified again for every
                        // Boolean argument.
                        if(DbServerType.identify(conn) == DbServerType.POSTGRESQL)
                            stmt.setInt(idx + 1, if(obj) 1 else 0)
                        else
                            stmt.setBoolean(idx + 1, obj)
                    }
                    is Int -> stmt.setInt(idx + 1, obj)
                    is Long -> stmt.setLong(idx + 1, obj)
                    is java.sql.Date -> stmt.setDate(idx + 1, obj)
                    is java.util.Date -> stmt.setTimestamp(idx + 1, Timestamp(obj.time))
                    is Timestamp -> stmt.setTimestamp(idx + 1, obj)
                    is String -> stmt.setString(idx + 1, obj)
                    is Clob -> stmt.setClob(idx + 1, obj)
                    is Reader -> stmt.setClob(idx + 1, obj)
                    else -> stmt.setObject(idx + 1, obj)
                }
            }

            stmt.executeQuery().use { rs -> buildList {
                while(rs.next()) {
                    // Null columns become empty strings, so every row still yields a ProcessorId.
                    add(ProcessorId(
                            rs.getString("category") ?: "",
                            ProcessorKey(
                                    rs.getString("host") ?: "",
                                    rs.getString("mxname") ?: "",
                                    rs.getString("name") ?: ""
                            )
                    ))
                }
            } }
        }
    }
}
