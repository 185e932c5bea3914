/*
 * Claims queued catalog jobs for one processor: every row still below status 2 whose signature
 * matches the given job is set to status 2 and stamped with the processor's host, mx name and
 * thread name. On MySQL it first runs an update on the lockauxiliary 'catalog' row that leaves its
 * value unchanged. It then builds the UPDATE, binds the fixed arguments before the optional ones,
 * commits, and returns the affected row count.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.ProcessorKey
import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.executeUpdate
import com.vallezo.maximo.notify.util.sqlFormat
import com.vallezo.maximo.notify.util.usePrepStatement
import com.vallezo.maximo.notify.util.db.DbServerType
import java.sql.Connection

/**
 * Activates the queued jobs matching the given job's signature and assigns them to the given processor key.
 * Returns the number of activated jobs.
 */
internal class ActivateJobsForSignatureLambda(
    private val key: ProcessorKey,
    private val job: CatalogQueueJob
) : (Connection) -> Int {
    override fun invoke(conn: Connection): Int {
        if (CatalogJobRepo.dbAccessor.dbServerType == DbServerType.MYSQL) {
            conn.executeUpdate("UPDATE lockauxiliary SET locktype = 'catalog' WHERE locktype = 'catalog'")
        }

        // Each nullable signature field becomes either "= ?" or "IS NULL", because "= NULL" never
        // matches in SQL, so the statement holds six to nine placeholders.
        var sqlStr = """UPDATE iscatalogjobqueue SET jobstatus = 2, hostname = ?, mxname = ?, threadname = ? WHERE jobstatus < 2 AND jobtype = ? AND catalogid = ? AND revision = ? AND ${
            if (job.recordid != null) "recordid = ?" else "recordid IS NULL"
        } AND ${
            if (job.langCode != null) "langcode = ?" else "langcode IS NULL"
        } AND ${
            if (job.whereClause != null) "whereclause LIKE ? ESCAPE '!'" else "whereclause IS NULL"
        }""".sqlFormat()

        val unconditionalArgs = listOf(
            key.host,
            key.mxName,
            key.threadName,
            job.jobType,
            job.catalogid,
            job.revision
        )

        val numActivated = conn.usePrepStatement(sqlStr, unconditionalArgs) { stmt ->
            // the sequence location for the conditional variables
            var count = unconditionalArgs.size

            // These blocks must keep the same order as the clauses in sqlStr, or values bind to
            // the wrong placeholders.
            if (job.recordid != null) {
                count++
                stmt.setLong(count, job.recordid)
            }

            if (job.langCode != null) {
                count++
                stmt.setString(count, job.langCode)
            }

            if (job.whereClause != null) {
                // "!" is escaped first so the escapes added next are not doubled; "a_b%" becomes
                // "a!_b!%", making LIKE match the text literally.
                count++
                stmt.setString(count, job.whereClause.replace("!", "!!").replace("%", "!%").replace("_", "!_"))
            }

            stmt.executeUpdate()
        }

        conn.commitIfApplicable()
        return numActivated
    }
}
