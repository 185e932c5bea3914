/*
 * Returns every row with jobstatus 3 to jobstatus 0, resets its errorcount to 0 and clears host,
 * mxname and thread, then commits.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.executeUpdate
import java.sql.Connection

internal object FreeFailedJobs : (Connection) -> Unit {
    override fun invoke(conn: Connection) {
        if (CatalogJobRepo.dbAccessor.dbServerType == DbServerType.MYSQL) {
            conn.executeUpdate("UPDATE lockauxiliary SET locktype = 'catalog' WHERE locktype = 'catalog'")
        }

        // Unlike FreeActiveJobs, the error count is zeroed here, and rows in statuses 0, 1 and 2
        // are not touched.
        conn.executeUpdate(
            """
                            UPDATE iscatalogjobqueue
                            SET jobstatus = 0, errorcount = 0, hostname = NULL, mxname = NULL, threadname = NULL
                            WHERE jobstatus = 3
                            """.trimIndent()
        )

        conn.commitIfApplicable()
    }
}
