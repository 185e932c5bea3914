/*
 * Claims up to batchSize queue rows of one processor type for the calling processor and returns
 * the count. The lockauxiliary row is locked first. The rows are then stamped with jobstatus 1 and
 * the key's host, mxname and thread, and the change is committed.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.ProcessorKey
import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.executeUpdate
import java.sql.Connection

internal class ClaimJobsNumClaimed(
        private val orderBy: String?,
        private val batchSize: Int,
        private val key: ProcessorKey,
        private val processorType: Int
) : (Connection) -> Int {
    override fun invoke(conn: Connection): Int {
        // Locks the catalog row of lockauxiliary so queue updates run one at a time
        conn.executeUpdate("UPDATE lockauxiliary SET locktype = 'catalog' WHERE locktype = 'catalog'")

        // Only jobstatus 0 rows of this proctype match: with batchSize 20 and 8 matches, 8 rows
        // change and 8 is returned.
        val numClaimed = conn.executeUpdate(
                """
                            UPDATE iscatalogjobqueue 
                            SET jobstatus = 1, hostname = ?, mxname = ?, threadname = ? 
                            WHERE proctype = ? AND jobstatus = 0
                            ${if (orderBy == null) "" else " ORDER BY " + orderBy}
                            LIMIT $batchSize
                            """.trimIndent(),
                listOf(key.host, key.mxName, key.threadName, processorType)
        )
        conn.commitIfApplicable()
        return numClaimed
    }
}
