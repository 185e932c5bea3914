/*
 * Tallies catalog queue rows by job type and status into caller-owned IntRef counters with one
 * grouped query. Each group's count is added, never assigned, so the refs must start at zero for
 * fresh totals.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.StatementCloseableWrapper

import java.sql.Connection

import kotlin.jvm.internal.Ref

internal class CatalogJobTotalCounts(
    private val activeCount: Ref.IntRef,
    private val errorCount: Ref.IntRef,
    private val initCount: Ref.IntRef,
    private val preloadCount: Ref.IntRef,
    private val reconcileCount: Ref.IntRef,
    private val totalCount: Ref.IntRef
) : Function1<Connection, Unit> {
    override fun invoke(conn: Connection) {
        val st = conn.createStatement()
        StatementCloseableWrapper(st).use {
            val rs = st.executeQuery("""
                SELECT jobtype, jobstatus, COUNT(*)
                FROM iscatalogjobqueue
                GROUP BY jobtype, jobstatus
            """.trimIndent())
            while (rs.next()) {
                val jobType = rs.getInt(1)
                val status = rs.getInt(2)
                val count = rs.getInt(3)

                // Example: a group with type 1, status 3 and count 5 adds 5 to errorCount,
                // initCount and totalCount.
                when (status) {
                    2 -> activeCount.element += count
                    3 -> errorCount.element += count
                }

                // A type outside 1 to 4, or a status other than 2 or 3, still adds its count to
                // totalCount.
                when (jobType) {
                    1, 2 -> initCount.element += count
                    3 -> preloadCount.element += count
                    4 -> reconcileCount.element += count
                }

                totalCount.element += count
            }
        }
    }
}
