package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.executeReadOnceQuery
import com.vallezo.maximo.notify.util.map
import java.sql.Connection

/**
 * Counts the init job together with its children, one entry per jobtype/jobstatus pair; an unknown
 * id yields an empty list.
 */
internal class GetStatusOfInitQuery(private val initJobId: Long) : (Connection) -> List<CatalogJobRepo.TypeStatusCount> {
    override fun invoke(conn: Connection): List<CatalogJobRepo.TypeStatusCount> {
        return conn.executeReadOnceQuery(
            """
                    SELECT jobtype, jobstatus, COUNT(*)
                    FROM iscatalogjobqueue
                    WHERE iscatalogjobqueueid = ? OR parent = ?
                    GROUP BY jobtype, jobstatus
                    """.trimIndent(), listOf(initJobId, initJobId)
        ) { rs ->
            rs.map { CatalogJobRepo.TypeStatusCount(rs.getInt(1), rs.getInt(2), rs.getInt(3)) }
        }
    }
}
