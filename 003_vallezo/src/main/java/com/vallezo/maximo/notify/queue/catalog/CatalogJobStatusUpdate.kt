/*
 * Sets the status, error count and last error message of one catalog queue row, as a function run
 * with a JDBC connection, and then calls commitIfApplicable on that connection.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.executeUpdate
import com.vallezo.maximo.notify.util.db.DbServerType

import java.sql.Connection

internal class CatalogJobStatusUpdate(
    private val jobStatus: Int,
    private val errorCount: Int,
    private val errMsg: String,
    private val jobId: Long
) : Function1<Connection, Unit> {
    override fun invoke(conn: Connection) {
        // On MySQL, touch the catalog lock row before updating the queue
        if (CatalogJobRepo.dbAccessor.dbServerType == DbServerType.MYSQL) {
            conn.executeUpdate(
                "UPDATE lockauxiliary SET locktype = 'catalog' WHERE locktype = 'catalog'"
            )
        }

        // Bind values follow the placeholder order: status, error count and message in SET, then
        // the row id in the WHERE clause.
        conn.executeUpdate(
            """
                UPDATE iscatalogjobqueue
                SET jobstatus = ?, errorcount = ?, lasterrormsg = ?
                WHERE iscatalogjobqueueid = ?
            """.trimIndent(),
            listOf(jobStatus, errorCount, errMsg, jobId)
        )

        conn.commitIfApplicable()
    }
}
