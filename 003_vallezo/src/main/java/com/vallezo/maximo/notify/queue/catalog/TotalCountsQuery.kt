package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.usePrepStatement
import com.vallezo.maximo.notify.util.use
import java.sql.Connection

/**
 * Returns the first column of the first row as a timestamp, or null when there are no rows; later
 * rows are ignored.
 */
class TotalCountsQuery(private val query: String, private val bindArgs: List<Any?>?) : (Connection) -> Any? {
    override fun invoke(conn: Connection): Any? {
        return conn.usePrepStatement(query, bindArgs) { stmt ->
            stmt.executeQuery().use { rs ->
                if (rs.next()) rs.getTimestamp(1) else null
            }
        }
    }
}
