/*
 * Counts the queue rows for one init job and its direct children, grouped by jobtype and
 * jobstatus. The same id is bound to both placeholders. Each group becomes one TypeStatusCount,
 * and no match gives an empty list.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.ResultSetCloseableWrapper
import com.vallezo.maximo.notify.util.executeReadOnceQuery
import java.sql.Connection

internal class CatalogJobRepoGetStatusOfInit(
    private val initJobId: Long
) : (Connection) -> List<CatalogJobRepo.TypeStatusCount> {
    override fun invoke(conn: Connection): List<CatalogJobRepo.TypeStatusCount> {
        val sqlStr = """
                            SELECT jobtype, jobstatus, COUNT(*)
                            FROM iscatalogjobqueue
                            WHERE iscatalogjobqueueid = ? OR parent = ?
                            GROUP BY jobtype, jobstatus
                            """.trimIndent()

        return conn.executeReadOnceQuery(
            sqlStr,
            listOf(initJobId, initJobId)
        ) { rs ->
            ResultSetCloseableWrapper(rs).use {
                val accumulator = mutableListOf<CatalogJobRepo.TypeStatusCount>()
                while (rs.next()) {
                    // Columns are read by position in SELECT order: type, status, count. For
                    // example, three children of type 2 still waiting give (2, 0, 3).
                    accumulator.add(CatalogJobRepo.TypeStatusCount(rs.getInt(1), rs.getInt(2), rs.getInt(3)))
                }
                accumulator
            }
        }
    }
}
