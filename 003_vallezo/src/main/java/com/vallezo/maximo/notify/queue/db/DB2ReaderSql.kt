package com.vallezo.maximo.notify.queue.db

import com.vallezo.maximo.notify.queue.db2DisableNoWait
import com.vallezo.maximo.notify.queue.db2EnableNoWait
import java.sql.Connection
import java.sql.SQLException

/**
 * DB2 implementations of the database queue polling operations.
 */
class DB2ReaderSql : BulkByJvmCatalogJobReaderSql() {

    /**
     * FOR UPDATE locks the fetched rows. An empty orderBy leaves the fetch order to the database.
     */
    override fun selectionSql(batchSize: Int, orderBy: String) =
        """
            SELECT *
            FROM iscatalogjobqueue
            WHERE jobstatus = 0
            $orderBy
            FETCH FIRST $batchSize ROWS ONLY
            FOR UPDATE
        """.trimIndent()

    override fun lock(connection: Connection, lockName: String) {
        db2EnableNoWait(connection)
    }

    override fun unlock(connection: Connection, lockName: String) {
        db2DisableNoWait(connection)
    }

    /**
     * ### Lock not achieved
     * Sleep 1 sec to bite down on rapid-fire query attempts when there is no lock available
     * if the query used NOWAIT
     */
    @Throws(SQLException::class)
    override fun handleException(exception: SQLException) =
        if (exception.errorCode == -911) {
            // SQLCODE -911 is the DB2 deadlock or lock-timeout rollback. The one-second pause
            // spaces out retries, and any other code returns false.
            Thread.sleep(1000L)
            true
        } else {
            false
        }
}
