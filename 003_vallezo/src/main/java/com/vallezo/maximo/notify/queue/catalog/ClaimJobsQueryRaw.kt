/*
 * Runs a caller-supplied query with positional arguments and maps every result row to a
 * CatalogQueueJob. Each argument is bound by its runtime type, then rows are read in order into a
 * list. The prepared statement and result set are closed by use when the method returns.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.getNullableLong
import java.io.Reader
import java.sql.Clob
import java.sql.Connection
import java.sql.Timestamp
import java.util.Date

internal class ClaimJobsQueryRaw(
    private val query: String,
    private val bindArgs: List<Any?>?
) : (Connection) -> List<CatalogQueueJob> {
    override fun invoke(conn: Connection): List<CatalogQueueJob> {
        // With null bindArgs no parameter is set before the query runs.
        return conn.prepareStatement(query).use { prepStmt ->
            if (bindArgs != null) {
                // JDBC indexes start at 1, so element 0 fills the first placeholder. java.sql.Date
                // is matched before java.util.Date, its superclass, so it keeps setDate. Other
                // Date values become a Timestamp of the same millisecond time. A null element
                // fails every is check and reaches setObject.
                bindArgs.forEachIndexed { index, arg ->
                    when (arg) {
                        is Boolean -> {
                            // The server type is looked up again for each Boolean argument.
                            if (DbServerType.identify(conn) == DbServerType.POSTGRESQL) {
                                // PostgreSQL gets booleans bound as integers
                                prepStmt.setInt(index + 1, if (arg == true) 1 else 0)
                            } else {
                                prepStmt.setBoolean(index + 1, arg)
                            }
                        }
                        is Int -> prepStmt.setInt(index + 1, arg)
                        is Long -> prepStmt.setLong(index + 1, arg)
                        is java.sql.Date -> prepStmt.setDate(index + 1, arg)
                        is Date -> prepStmt.setTimestamp(index + 1, Timestamp(arg.time))
                        is Timestamp -> prepStmt.setTimestamp(index + 1, arg)
                        is String -> prepStmt.setString(index + 1, arg)
                        is Clob -> prepStmt.setClob(index + 1, arg)
                        is Reader -> prepStmt.setClob(index + 1, arg) //punt on the Reader
                        else -> prepStmt.setObject(index + 1, arg)
                    }
                }
            }
            prepStmt.executeQuery().use { rs ->
                val jobs = ArrayList<CatalogQueueJob>()
                while (rs.next()) {
                    // parent and recordid are read through getNullableLong and may be null, and no
                    // rows gives an empty list.
                    jobs.add(CatalogQueueJob(
                        rs.getLong("iscatalogjobqueueid"),
                        rs.getInt("jobtype"),
                        rs.getInt("errorcount"),
                        rs.getLong("catalogid"),
                        rs.getLong("revision"),
                        rs.getNullableLong("parent"),
                        rs.getNullableLong("recordid"),
                        rs.getString("langcode"),
                        rs.getString("whereclause")
                    ))
                }
                jobs
            }
        }
    }
}
