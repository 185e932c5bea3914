/*
 * Claims up to batchSize waiting catalog jobs (jobstatus 0) of one processor type for the calling
 * processor and returns how many rows were claimed. It first touches the shared catalog row in
 * lockauxiliary. It then stamps the claimed rows with the processor's host, mx name and thread
 * name and moves them to status 1 before committing.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.ProcessorKey
import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.executeUpdate
import java.sql.Connection

internal class CatalogJobRepoClaimJobsNumClaimed(
    private val orderBy: String?,
    private val batchSize: Int,
    private val key: ProcessorKey,
    private val processorType: Int,
) : (Connection) -> Int {
    override fun invoke(conn: Connection): Int {
        val lockIdentifier = "catalog"

        // Touch the catalog lock row first so concurrent claims on it run one after another.
        conn.executeUpdate(
            "UPDATE lockauxiliary SET locktype = '$lockIdentifier' WHERE locktype = '$lockIdentifier'"
        )

        // orderBy is pasted into the SQL as written; when it is null, which waiting rows fall
        // inside the LIMIT is left to the database.
        val stmt = """
                            UPDATE iscatalogjobqueue 
                            SET jobstatus = 1, hostname = ?, mxname = ?, threadname = ? 
                            WHERE proctype = ? AND jobstatus = 0
                            ${if (orderBy == null) "" else " ORDER BY $orderBy"}
                            LIMIT $batchSize
                            """.trimIndent()

        // Bind order follows the placeholders: host, mxname, threadname, then proctype.
        val numClaimed = conn.executeUpdate(
            stmt,
            listOf(
                key.host,
                key.mxName,
                key.threadName,
                processorType,
            )
        )
        // The lock row update and the claim end together in this commit when one is made.
        conn.commitIfApplicable()

        return numClaimed
    }

}
