/*
 * Lists every distinct host, mx name and thread triple stamped on queue rows where all three
 * columns are set. Those are the values written when jobs are claimed by
 * ActivateJobsForSignatureLambda. The result is empty when no row has all three set.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.ProcessorKey
import java.sql.Connection
import java.sql.ResultSet

/**
 * Returns the distinct processor keys recorded on queued jobs.
 */
internal object AllActiveJobHoldersLambda : ((Connection) -> List<ProcessorKey>) {
    override fun invoke(conn: Connection): List<ProcessorKey> {
        val sqlStr = """SELECT DISTINCT hostname, mxname, threadname FROM iscatalogjobqueue
WHERE hostname IS NOT NULL AND mxname IS NOT NULL AND threadname IS NOT NULL"""

        // Uses a forward-only, read-only cursor, and both use blocks close the statement and
        // result set even if reading fails.
        return conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY).use { stmt ->
            val rs = stmt.executeQuery(sqlStr)

            rs.use { set ->
                val accumulator = mutableListOf<ProcessorKey>()

                while (set.next()) {
                    val host = set.getString("hostname")
                    val mx = set.getString("mxname")
                    val thread = set.getString("threadname")

                    accumulator.add(ProcessorKey(host, mx, thread))
                }

                accumulator
            }
        }
    }
}
