/*
 * Lists every distinct (hostname, mxname, threadname) triple that is recorded on the catalog job
 * queue, skipping rows where any of the three is null, as ProcessorKey values. It reads with a
 * forward-only, read-only statement, and the wrappers close both the result set and the statement
 * when the list is done.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.ProcessorKey
import com.vallezo.maximo.notify.util.ResultSetCloseableWrapper
import com.vallezo.maximo.notify.util.StatementCloseableWrapper
import java.sql.Connection
import java.sql.ResultSet

internal object ActiveJobHoldersQuery : (Connection) -> List<ProcessorKey> {
    override fun invoke(conn: Connection): List<ProcessorKey> {
        val sqlStr = "SELECT DISTINCT hostname, mxname, threadname FROM iscatalogjobqueue\n" +
                "WHERE hostname IS NOT NULL AND mxname IS NOT NULL AND threadname IS NOT NULL"
        val statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)
        return StatementCloseableWrapper(statement).use {
            val set = statement.executeQuery(sqlStr)
            ResultSetCloseableWrapper(set).use {
                buildList {
                    while (set.next()) {
                        this += ProcessorKey(set.getString("hostname"), set.getString("mxname"), set.getString("threadname"))
                    }
                }
            }
        }
    }
}
