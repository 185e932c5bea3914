/*
 * Runs a caller-supplied SELECT and turns each row into a CatalogQueueJob. Bind arguments are set
 * by position, and the setter is picked from each argument's runtime type. A null bindArgs list
 * binds nothing. Every row is read into a list before returning, and the wrappers close the result
 * set and statement on every exit, including exceptions.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.ResultSetCloseableWrapper
import com.vallezo.maximo.notify.util.StatementCloseableWrapper
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.getNullableLong
import java.io.Reader
import java.sql.Connection

@SuppressWarnings("SqlResolve")
internal class CatalogJobRepoClaimJobsQueryRaw(
    private val query: String,
    private val bindArgs: List<Any?>?,
) : (Connection) -> List<CatalogQueueJob> {
    override fun invoke(conn: Connection): List<CatalogQueueJob> {
        val stmt = conn.prepareStatement(query)
        StatementCloseableWrapper(stmt).use {

            // Add bind-args.
            bindArgs?.forEachIndexed { index, arg ->
                when (arg) {
                    is java.sql.Date ->
                        stmt.setDate(index + 1, arg)
                    is java.util.Date ->
                        stmt.setTimestamp(index + 1, java.sql.Timestamp(arg.time))
                    is java.sql.Timestamp ->
                        stmt.setTimestamp(index + 1, arg)
                    is String ->
                        stmt.setString(index + 1, arg)
                    is Int ->
                        stmt.setInt(index + 1, arg)
                    is Long ->
                        stmt.setLong(index + 1, arg)
                    is Boolean -> {
                        // On PostgreSQL a Boolean is bound as an int, so true becomes 1 and false
                        // becomes 0; other servers get setBoolean. The server type is looked up
                        // again for each Boolean argument.
                        if (DbServerType.identify(conn) == DbServerType.POSTGRESQL)
                            stmt.setInt(index + 1, if (arg) 1 else 0)
                        else
                            stmt.setBoolean(index + 1, arg)
                    }
                    is java.sql.Clob -> {
                        stmt.setClob(index + 1, arg)
                    }
                    is Reader -> {
                        // A Reader is streamed into a CLOB parameter rather than read into a
                        // String first.
                        stmt.setClob(index + 1, arg)
                    }
                    else ->
                        stmt.setObject(index + 1, arg)
                }
            }

            // The statement is closed here as well, once its result set has been read.
            @Suppress("DuplicatedCode")
            StatementCloseableWrapper(stmt).use {
                // The query text must select every column read below by name, or
                // getLong/getInt/getString throw.
                val rs = run {
                    stmt.executeQuery()
                }
                ResultSetCloseableWrapper(rs).use {
                    val rtn = mutableListOf<CatalogQueueJob>()
                    while (rs.next()) {
                        // parent and recordid use getNullableLong so SQL NULL can stay distinct.
                        // The getLong and getInt columns follow the JDBC rule and yield 0 for
                        // NULL.
                        val elem = CatalogQueueJob(
                            jobId = rs.getLong("iscatalogjobqueueid"),
                            jobType = rs.getInt("jobtype"),
                            errorCount = rs.getInt("errorcount"),
                            catalogid = rs.getLong("catalogid"),
                            revision = rs.getLong("revision"),
                            parent = rs.getNullableLong("parent"),
                            recordid = rs.getNullableLong("recordid"),
                            langCode = rs.getString("langcode"),
                            whereClause = rs.getString("whereclause"),
                        )
                        rtn.add(elem)
                    }
                    // The list keeps the order in which the query returned its rows and is empty
                    // when no row matches.
                    return rtn
                }
            }
        }
    }
}
