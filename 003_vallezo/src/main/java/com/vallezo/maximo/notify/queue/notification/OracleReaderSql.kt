/*
 * Builds Oracle SQL that claims a batch of idle queue rows. An inner query picks ids of rows that
 * are not locked, active or in error, sorted and capped at batchSize. The outer query then locks
 * those rows without waiting.
 */
package com.vallezo.maximo.notify.queue.notification

import java.sql.SQLException

class OracleReaderSql: BulkByJvmNotificationReaderSql() {

    override fun selectionSql(batchSize: Int, orderBy: String): String {
        return """
            SELECT *
            FROM isnotifyrefreshqueue
            WHERE notifyrefreshqueuid IN (
                SELECT notifyrefreshqueuid 
                FROM isnotifyrefreshqueue 
                WHERE locked = 0 and active = 0 and inerror = 0
                ${orderBy}
                FETCH FIRST ${batchSize} ROWS ONLY)
            FOR UPDATE NOWAIT
        """.trimIndent()
    }

    @Throws(SQLException::class)
    override fun handleException(exception: SQLException): Boolean {
        // Error code 54 pauses the thread for one second and reports true; any other code reports
        // false.
        return if (exception.errorCode == 54) {
            Thread.sleep(1000)
            true
        } else {
            false
        }
    }
}
