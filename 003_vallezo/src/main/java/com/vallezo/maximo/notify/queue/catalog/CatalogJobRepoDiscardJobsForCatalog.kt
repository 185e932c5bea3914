/*
 * Removes every queued job of one catalog, whatever its revision, by running on a connection the
 * caller supplies, then commits when applicable.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.executeUpdate
import java.sql.Connection

internal class CatalogJobRepoDiscardJobsForCatalog(private val catalogId: Long) : (Connection) -> Unit {

    override fun invoke(conn: Connection) {

        // Only in MySQL, we set lockauxiliary as dummy row to emulate locking table
        if (CatalogJobRepo.dbAccessor.dbServerType == DbServerType.MYSQL) {
            conn.executeUpdate("UPDATE lockauxiliary SET locktype = 'catalog' WHERE locktype = 'catalog'")
        }

        // The affected-row count is ignored, so a catalog with no queued jobs leaves the table
        // unchanged without error.
        conn.executeUpdate("DELETE FROM iscatalogjobqueue WHERE catalogid = ?", listOf(catalogId))

        conn.commitIfApplicable()

    }

}
