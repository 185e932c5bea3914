/*
 * Supplies the SQL a bulk reader runs on ispushqueue: claimSql marks one row active and stamps
 * host, node and threadname, bound in that order before the id. The lock methods do nothing, and
 * handleException returns false.
 */
package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.queue.BulkByJvmReaderSql
import java.sql.Connection
import java.sql.SQLException

@Suppress("unused")
abstract class BulkByJvmPushReaderSql : BulkByJvmReaderSql {
    override fun orderBySql(orderBy: BulkByJvmReaderSql.OrderBy): String =
        when (orderBy) {
            // PRIORITY and FIFO give the same clause; NONE adds no ordering.
            BulkByJvmReaderSql.OrderBy.PRIORITY -> "order by pushqueueid"
            BulkByJvmReaderSql.OrderBy.FIFO -> "order by pushqueueid"
            BulkByJvmReaderSql.OrderBy.NONE -> ""
        }

    override fun claimSql() = """
        UPDATE ispushqueue
        SET active = 1,
            host = ?,
            node = ?,
            threadname = ?
        where pushqueueid = ?
    """.trimIndent()

    override fun lock(connection: Connection, lockName: String) {
        // no-op
    }

    override fun unlock(connection: Connection, lockName: String) {
        // no-op
    }

    @Throws(SQLException::class)
    override fun handleException(exception: SQLException) = false
}
