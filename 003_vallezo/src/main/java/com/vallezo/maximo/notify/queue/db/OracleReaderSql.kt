/*
 * Selects and locks a batch of jobstatus-0 rows, and turns error code 54 into a pause.
 */
package com.vallezo.maximo.notify.queue.db

import java.sql.SQLException

class OracleReaderSql : BulkByJvmCatalogJobReaderSql() {
    /**
     * The inner query limits the ids with FETCH FIRST, and the outer FOR UPDATE NOWAIT locks those
     * rows, failing at once if another session holds one.
     */
    override fun selectionSql(batchSize: Int, orderBy: String): String {
        return """
            SELECT *
            FROM iscatalogjobqueue
            WHERE iscatalogjobqueueid in (
               SELECT iscatalogjobqueueid
               FROM iscatalogjobqueue
               WHERE jobstatus = 0
               $orderBy
               FETCH FIRST $batchSize ROWS ONLY
            )
            FOR UPDATE NOWAIT
        """.trimIndent()
    }

    @Throws(SQLException::class)
    override fun handleException(exception: SQLException): Boolean {
        // Code 54 sleeps one second and then returns true; any other code returns false.
        return when (exception.errorCode) {
            54 -> {
                Thread.sleep(1000)
                true
            }
            else -> false
        }
    }

}
