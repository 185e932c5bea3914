package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.executeUpdate
import com.vallezo.maximo.notify.util.sqlFormat
import com.vallezo.maximo.notify.util.db.DbServerType
import java.sql.Connection

internal class ReportErrorAction(
    private val newStatus: Int,
    private val newErrorCount: Int,
    private val errMsg: String,
    private val job: CatalogQueueJob
) : (Connection) -> Unit {
    override fun invoke(conn: Connection) {
        // On MySQL, takes the same lockauxiliary row locks as the other catalog queue updates,
        // held until commit.
        if (CatalogJobRepo.dbAccessor.dbServerType == DbServerType.MYSQL) {
            conn.executeUpdate("""UPDATE lockauxiliary SET locktype = 'catalog' WHERE locktype = 'catalog'""")
        }
        // Status 3 keeps the owning host, mxname and thread; any other status clears them so
        // another processor can claim the job.
        conn.executeUpdate(
            """
                    UPDATE iscatalogjobqueue
                    SET errorcount = ?, jobstatus = ?, lasterrormsg = ?
                    ${if (newStatus == 3) ""
                    else ", hostname = NULL, mxname = NULL, threadname = NULL"}
                    WHERE iscatalogjobqueueid = ?
                    """.trimIndent().sqlFormat(), listOf(newErrorCount, newStatus, errMsg, job.jobId)
        )
        conn.commitIfApplicable()
    }
}
