/*
 * Deletes the queue rows of one catalog whose revision is below the given one, commits, and
 * returns the deleted row count.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.executeUpdate
import java.sql.Connection

internal class DiscardJobsForOlderRevisionsInner(
        private val conn: Connection,
        private val catalogId: Long,
        private val revision: Long
) : () -> Int {
    override fun invoke(): Int {
        if (CatalogJobRepo.dbAccessor.dbServerType == DbServerType.MYSQL) {
            conn.executeUpdate("UPDATE lockauxiliary SET locktype = 'catalog' WHERE locktype = 'catalog'")
        }

        // The comparison is strict: for revision 7, rows at 1 through 6 go and rows at 7 or later
        // stay.
        val numUpdated = conn.executeUpdate("DELETE FROM iscatalogjobqueue WHERE catalogid = ? AND revision < ?",
                listOf(catalogId, revision)
        )

        conn.commitIfApplicable()
        return numUpdated
    }
}
