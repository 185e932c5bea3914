/*
 * Builds PostgreSQL SQL that selects and row-locks up to batchSize idle queue rows in the given
 * order; exception handling is inherited.
 */
package com.vallezo.maximo.notify.queue.notification

class PostgresReaderSql: BulkByJvmNotificationReaderSql() {

    override fun selectionSql(batchSize: Int, orderBy: String): String {
        return """
            SELECT *
            FROM isnotifyrefreshqueue
            WHERE locked = 0 and active = 0 and inerror = 0
            ${orderBy}
            LIMIT ${batchSize}
            FOR UPDATE
        """.trimIndent()
    }
}
