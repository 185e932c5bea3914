/*
 * Returns every row with jobstatus 1 or 2, across all processors, to jobstatus 0 and clears its
 * host, mxname and thread, then commits.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.executeUpdate
import java.sql.Connection

internal object FreeActiveJobs : (Connection) -> Unit {
    override fun invoke(conn: Connection) {
        if (CatalogJobRepo.dbAccessor.dbServerType == DbServerType.MYSQL) {
            conn.executeUpdate("UPDATE lockauxiliary SET locktype = 'catalog' WHERE locktype = 'catalog'")
        }

        // No owner filter applies, and errorcount is left unchanged. On MySQL the lockauxiliary
        // lock is taken first.
        conn.executeUpdate(
                """
                            UPDATE iscatalogjobqueue
                            SET jobstatus = 0, hostname = NULL, mxname = NULL, threadname = NULL
                            WHERE jobstatus = 1 OR jobstatus = 2
                            """.trimIndent()
        )

        conn.commitIfApplicable()
    }
}
