package com.vallezo.maximo.notify.push

import java.sql.SQLException

//TODO: Test the SQL below against Oracle test instance.

internal class OracleReaderSql : BulkByJvmPushReaderSql() {
    /**
     * The subquery picks the batch and the outer query locks those rows by id. NOWAIT makes the
     * lock fail at once if another reader already holds the rows.
     */
    override fun selectionSql(batchSize: Int, orderBy: String): String {
        return """
            SELECT * 
            FROM ispushqueue
            WHERE pushqueueid in (
                SELECT pushqueueid
                FROM ispushqueue
                WHERE inerror = 0 and active = 0
                $orderBy            
                FETCH FIRST $batchSize ROWS ONLY)
            FOR UPDATE NOWAIT
        """.trimIndent()

    }

    override fun handleException(exception: SQLException): Boolean {
        //0x36 = "Resource Busy" - in this case row-lock nowait has failed to obtain a lock. Wait and return
        // true to try again.
        if (exception.errorCode == 0x36) {
            Thread.sleep(1000) // Wait 1 second, then try again.
            return true
        }
        return false
    }

}
