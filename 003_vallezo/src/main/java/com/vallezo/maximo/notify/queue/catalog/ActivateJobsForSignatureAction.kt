/*
 * Claims queued catalog jobs that match one job's signature (type, catalog, revision, record,
 * language and where clause) for a single processor, and returns how many rows it took. On MySQL
 * it first locks the lockauxiliary 'catalog' row, then runs one UPDATE and commits. The SQL text
 * and its parameters are built in step: each optional column adds a placeholder only when the job
 * has a value, so binding order must match the order in which the clauses are appended.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.ProcessorKey
import com.vallezo.maximo.notify.util.StatementCloseableWrapper
import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.executeUpdate
import com.vallezo.maximo.notify.util.sqlFormat
import com.vallezo.maximo.notify.util.db.DbServerType
import java.io.Reader
import java.sql.Clob
import java.sql.Connection
import java.sql.Timestamp

internal class ActivateJobsForSignatureAction(
        private val key: ProcessorKey,
        private val job: CatalogQueueJob
) : (Connection) -> Int {
    override fun invoke(conn: Connection): Int {

        // The update changes no data, but it locks the matching lockauxiliary rows until the
        // transaction ends, so concurrent MySQL writers that run the same statement wait here.
        if (CatalogJobRepo.dbAccessor.dbServerType == DbServerType.MYSQL) {
            conn.executeUpdate("UPDATE lockauxiliary SET locktype = 'catalog' WHERE locktype = 'catalog'")
        }
        // These six values always fill placeholders 1 to 6: the three SET columns, then jobtype,
        // catalogid and revision.
        val unconditionalArgs = listOf(key.host, key.mxName, key.threadName, job.jobType, job.catalogid, job.revision)
        // Only rows with jobstatus below 2 are claimed, so a row already at status 2 is not taken
        // twice; a null recordid, langCode or whereClause becomes IS NULL with no placeholder.
        val sqlStr = (
                "UPDATE iscatalogjobqueue " +
                        "SET jobstatus = 2, hostname = ?, mxname = ?, threadname = ? " +
                        "WHERE jobstatus < 2 " +
                        "AND jobtype = ? " +
                        "AND catalogid = ? " +
                        "AND revision = ? " +
                        "AND ${if (job.recordid != null) "recordid = ?" else "recordid IS NULL"} " +
                        "AND ${if (job.langCode != null) "langcode = ?" else "langcode IS NULL"} " +
                        "AND ${if (job.whereClause != null) "whereclause LIKE ? ESCAPE '!'" else "whereclause IS NULL"}"
        ).sqlFormat()
        val stmt = conn.prepareStatement(sqlStr)
        val numActivated = StatementCloseableWrapper(stmt).use {
            // Each argument is bound with the JDBC setter that matches its runtime type, and
            // setObject is used for anything else.
            unconditionalArgs.forEachIndexed { index, arg ->
                when (arg) {
                    is Boolean -> {
                        if (DbServerType.identify(conn) == DbServerType.POSTGRESQL) {
                            stmt.setInt(index + 1, if (arg) 1 else 0)
                        } else {
                            stmt.setBoolean(index + 1, arg)
                        }
                    }
                    is Int -> stmt.setInt(index + 1, arg)
                    is Long -> stmt.setLong(index + 1, arg)
                    is java.sql.Date -> stmt.setDate(index + 1, arg)
                    is java.util.Date -> stmt.setTimestamp(index + 1, Timestamp(arg.time))
                    is Timestamp -> stmt.setTimestamp(index + 1, arg)
                    is String -> stmt.setString(index + 1, arg)
                    is Clob -> stmt.setClob(index + 1, arg)
                    is Reader -> stmt.setClob(index + 1, arg)
                    else -> stmt.setObject(index + 1, arg)
                }
            }
            // Optional values continue after the sixth index; with recordid null and langCode set,
            // langcode binds at 7.
            var idx = unconditionalArgs.size
            if (job.recordid != null) stmt.setLong(++idx, job.recordid)
            if (job.langCode != null) stmt.setString(++idx, job.langCode)
            // "!" is doubled first so that the escapes added for "%" and "_" are not escaped
            // again; "a_b%" becomes "a!_b!%" and LIKE then matches it literally.
            if (job.whereClause != null) stmt.setString(++idx, job.whereClause.replace("!", "!!").replace("%", "!%").replace("_", "!_"))
            stmt.executeUpdate()
        }
        // The commit runs after the statement is closed; the count is the number of rows the
        // UPDATE changed.
        conn.commitIfApplicable()
        return numActivated
    }
}
