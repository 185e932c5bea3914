package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.ProcessorKey
import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.executeUpdate
import com.vallezo.maximo.notify.util.sqlFormat
import com.vallezo.maximo.notify.util.db.DbServerType
import java.sql.Connection

internal class FreeJobsForAction(private val processorKey: ProcessorKey) : (Connection) -> Unit {
    override fun invoke(conn: Connection) {
        // On MySQL, this no-op update takes row locks on the 'catalog' lockauxiliary rows until
        // commit, so transactions issuing the same statement run one at a time.
        if (CatalogJobRepo.dbAccessor.dbServerType == DbServerType.MYSQL) {
            conn.executeUpdate("""UPDATE lockauxiliary SET locktype = 'catalog' WHERE locktype = 'catalog'""")
        }
        // Returns every job this host/mxName/thread holds with status 0–2 to status 0 and unowned;
        // jobs above 2 keep their owner.
        conn.executeUpdate(
            """
                    UPDATE iscatalogjobqueue
                    SET jobstatus = 0, hostname = NULL, mxname = NULL, threadname = NULL
                    WHERE jobstatus <= 2 AND hostname = ? AND mxname = ? AND threadname = ?
                    """.trimIndent().sqlFormat(), listOf(processorKey.host, processorKey.mxName, processorKey.threadName)
        )
        conn.commitIfApplicable()
    }
}
