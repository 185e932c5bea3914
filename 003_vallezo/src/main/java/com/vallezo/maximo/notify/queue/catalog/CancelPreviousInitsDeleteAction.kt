/*
 * Deletes queue rows of one catalog that belong to revisions older than the given one, when they
 * are job type 1 or have a parent. On MySQL it locks first, then commits; the action keeps its own
 * connection.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.executeUpdate
import com.vallezo.maximo.notify.util.sqlFormat
import com.vallezo.maximo.notify.util.db.DbServerType
import java.sql.Connection

internal class CancelPreviousInitsDeleteAction(
        private val c: Connection,
        private val catalogid: Long,
        private val revision: Long
) : () -> Unit {
    override fun invoke() {

        if (CatalogJobRepo.dbAccessor.dbServerType == DbServerType.MYSQL) {
            c.executeUpdate("UPDATE lockauxiliary SET locktype = 'catalog' WHERE locktype = 'catalog'")
        }
        // With revision 5, rows of revisions 4 and below are removed, and rows of revision 5 or
        // higher are kept.
        c.executeUpdate((
                "DELETE FROM iscatalogjobqueue\n" +
                        "WHERE catalogid = ? AND revision < ? AND (jobtype = ? OR parent IS NOT NULL)"
        ).sqlFormat(), listOf(catalogid, revision, 1))
        c.commitIfApplicable()
    }
}
