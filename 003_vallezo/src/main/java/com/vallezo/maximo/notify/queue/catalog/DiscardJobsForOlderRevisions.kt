/*
 * Deletes a catalog's queue rows below a given revision through repeatOnDeadlock and returns the
 * count the inner delete reports.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.repeatOnDeadlock
import java.sql.Connection

internal class DiscardJobsForOlderRevisions(
        private val catalogId: Long,
        private val revision: Long
) : (Connection) -> Int {
    override fun invoke(conn: Connection): Int {
        return conn.repeatOnDeadlock(DiscardJobsForOlderRevisionsInner(conn, catalogId, revision))
    }
}
