/*
 * Deletes every queue row of one catalog by running the inner delete through repeatOnDeadlock on
 * the given connection.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.repeatOnDeadlock
import java.sql.Connection

internal class DiscardJobsForCatalog(
        private val catalogId: Long
) : (Connection) -> Unit {
    override fun invoke(conn: Connection) {
        conn.repeatOnDeadlock(DiscardJobsForCatalogInner(conn, catalogId))
    }
}
