/*
 * Removes the queue rows with jobstatus 2 that carry this processor's host, mxname and thread,
 * then commits. Rows of other processors or other statuses stay.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.ProcessorKey
import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.executeUpdate
import java.sql.Connection

internal class DeleteActiveJobsForProcessor(
        private val key: ProcessorKey
) : (Connection) -> Unit {
    override fun invoke(conn: Connection) {
        // Only on MySQL is the lockauxiliary row locked before the delete, waiting for any other
        // transaction holding it.
        if (CatalogJobRepo.dbAccessor.dbServerType == DbServerType.MYSQL) {
            conn.executeUpdate("UPDATE lockauxiliary SET locktype = 'catalog' WHERE locktype = 'catalog'")
        }

        conn.executeUpdate(
            """
                        DELETE FROM iscatalogjobqueue 
                        WHERE jobstatus = 2 AND hostname = ? AND mxname = ? AND threadname = ?
                        """.trimIndent(),
            listOf(key.host, key.mxName, key.threadName)
        )

        conn.commitIfApplicable()
    }
}
