package com.vallezo.maximo.notify.virtual

import com.vallezo.maximo.notify.util.ResultSetCloseableWrapper
import com.vallezo.maximo.notify.util.StatementCloseableWrapper
import com.vallezo.maximo.notify.util.db.DbServerType
import java.io.Reader
import java.sql.Clob
import java.sql.Connection

/**
 * Executes a query in the given connection scope and places all returned rows as records in the given [monitorSet]. The returned rows must provide
 * the host, mxname, name, state, lastupdated and type columns.
 */
internal class QueueProcessorMonitorSetQueryRawLambda internal constructor(private val query: String, private val bindArgs: List<*>?, private val monitorSet: QueueProcessorMonitorSet) :
	(Connection) -> Unit {
	/**
	 * A null bindArgs binds no parameters; the query then runs as given.
	 */
	override fun invoke(conn: Connection)
	{
        val stmt = conn.prepareStatement(query)
        StatementCloseableWrapper(stmt).use {
            // JDBC parameter indices start at 1, so list element i binds to placeholder i + 1.
            bindArgs?.forEachIndexed { i, arg ->
                when (arg) {
                    is Boolean -> {
                        // On PostgreSQL, Booleans are bound as the integers 1 or 0 instead of via
                        // setBoolean. The server type is looked up again for every Boolean
                        // argument.
                        if (DbServerType.identify(conn) == DbServerType.POSTGRESQL) {
                            stmt.setInt(i + 1, if (arg) 1 else 0)
                        } else {
                            stmt.setBoolean(i + 1, arg)
                        }
                    }
                    is Int -> stmt.setInt(i + 1, arg)
                    is Long -> stmt.setLong(i + 1, arg)
                    is java.sql.Date -> stmt.setDate(i + 1, arg)
                    is java.util.Date -> stmt.setTimestamp(i + 1, java.sql.Timestamp(arg.time))
                    is java.sql.Timestamp -> stmt.setTimestamp(i + 1, arg)
                    is String -> stmt.setString(i + 1, arg)
                    is Clob -> stmt.setClob(i + 1, arg)
					is Reader -> stmt.setClob(i + 1, arg)
                    // byte, float, double, array, bigdecimal, blob, datalink, nclob, primitives, ref, sqlxml... are passed on as plain objects
                    else -> stmt.setObject(i + 1, arg)
                }
            }
            StatementCloseableWrapper(stmt).use {
                val rs = stmt.executeQuery()
                ResultSetCloseableWrapper(rs).use {
                    // Each row adds one record to monitorSet, and an empty result adds none. A
                    // missing column makes the getter throw an SQLException partway through,
                    // leaving the rows already added in place.
                    while (rs.next()) {
                        val remote = monitorSet.add()
                        remote.setValue("HOST", rs.getString("host"))
                        remote.setValue("MXNAME", rs.getString("mxname"))
                        remote.setValue("NAME", rs.getString("name"))
                        remote.setValue("STATE", rs.getString("state"))
                        remote.setValue("LASTUPDATED", rs.getTimestamp("lastupdated"))
                        remote.setValue("TYPE", rs.getString("type"))
                    }
                }
            }
        }
	}
}
