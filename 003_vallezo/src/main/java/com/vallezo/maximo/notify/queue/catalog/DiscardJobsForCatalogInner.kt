/*
 * Deletes all queue rows for catalogId, whatever their status, revision or owner, and commits.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.executeUpdate
import java.sql.Connection

internal class DiscardJobsForCatalogInner(
        private val conn: Connection,
        private val catalogId: Long
) : () -> Unit {
    override fun invoke() {
        // The connection comes from the constructor so this no-argument function can be handed to
        // repeatOnDeadlock. Only MySQL takes the lockauxiliary lock first.
        if (CatalogJobRepo.dbAccessor.dbServerType == DbServerType.MYSQL) {
            conn.executeUpdate("UPDATE lockauxiliary SET locktype = 'catalog' WHERE locktype = 'catalog'")
        }
        conn.executeUpdate("DELETE FROM iscatalogjobqueue WHERE catalogid = ?", listOf(catalogId))
        conn.commitIfApplicable()
    }
}
