/*
 * Builds the PostgreSQL query that selects up to batchSize queue rows, not in error and not
 * active, and row-locks them with FOR UPDATE.
 */
package com.vallezo.maximo.notify.push

internal class PostgresReaderSql : BulkByJvmPushReaderSql() {
    override fun selectionSql(batchSize: Int, orderBy: String): String {
        return """
            SELECT *
            FROM ispushqueue
            WHERE inerror = 0 and active = 0
            $orderBy
            LIMIT $batchSize
            FOR UPDATE
        """.trimIndent()
    }

}
