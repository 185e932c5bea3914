package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.queryForExists
import java.sql.Connection

internal class JobExistsQuery(private val job: CatalogQueueJob) : (Connection) -> Boolean {
    override fun invoke(conn: Connection): Boolean {
        // Matches only on type, catalog, revision and language, so a job in any status counts as
        // existing.
        return conn.queryForExists(
            """
                    select * 
                    from iscatalogjobqueue 
                    where jobtype = ? and catalogid = ? and revision = ? and langcode = ?""".trimIndent(),
            listOf(job.jobType, job.catalogid, job.revision, job.langCode)
        )
    }
}
