/*
 * Removes the queued jobs of one catalog whose revision is below a given one, running on a
 * caller-supplied connection, committing when applicable and returning the deleted row count.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.executeUpdate
import java.sql.Connection

internal class CatalogJobRepoDiscardJobsForOlderRevisions(private val catalogId: Long, private val revision: Long) : (Connection) -> Int {

    override fun invoke(conn: Connection): Int {

        // Only in MySQL, we set lockauxiliary as dummy row to emulate locking table
        if (CatalogJobRepo.dbAccessor.dbServerType == DbServerType.MYSQL) {
            conn.executeUpdate("UPDATE lockauxiliary SET locktype = 'catalog' WHERE locktype = 'catalog'")
        }

        // The comparison is strictly less-than, so the given revision survives: with revision 5,
        // rows at 3 and 4 are deleted while 5 and 6 stay.
        val numUpdated = conn.executeUpdate("DELETE FROM iscatalogjobqueue WHERE catalogid = ? AND revision < ?", listOf(catalogId, revision))

        conn.commitIfApplicable()

        return numUpdated

    }

}
