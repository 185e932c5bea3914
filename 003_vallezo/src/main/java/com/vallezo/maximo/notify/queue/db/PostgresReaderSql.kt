/*
 * Selects at most batchSize jobstatus-0 rows, locked by FOR UPDATE; lock and unlock are inherited.
 */
package com.vallezo.maximo.notify.queue.db

class PostgresReaderSql : BulkByJvmCatalogJobReaderSql() {
    override fun selectionSql(batchSize: Int, orderBy: String): String {
        return """
            SELECT *
            FROM iscatalogjobqueue
            WHERE jobstatus = 0
            $orderBy
            LIMIT $batchSize
            FOR UPDATE
        """.trimIndent()
    }
}
