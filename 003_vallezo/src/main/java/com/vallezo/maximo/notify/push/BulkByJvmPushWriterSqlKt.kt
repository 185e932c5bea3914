/*
 * Picks the writer SQL for the database type; any other DbServerType throws
 * UnsupportedOperationException. JvmName fixes the Java facade class name as
 * BulkByJvmPushWriterSqlKt.
 */
@file:JvmName("BulkByJvmPushWriterSqlKt")

package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.queue.BulkByJvmWriterSql
import com.vallezo.maximo.notify.util.db.DbServerType

fun newBulkByJvmWriterSql(serverType: DbServerType): BulkByJvmWriterSql =
    when (serverType) {
        DbServerType.ORACLE -> OracleWriterSql()
        DbServerType.MSSQL -> SqlServerWriterSql()
        DbServerType.DB2 -> DB2WriterSql()
        DbServerType.MYSQL -> MySqlWriterSql()
        DbServerType.POSTGRESQL -> PostgresWriterSql()
        else -> throw UnsupportedOperationException("Unsupported database type: $serverType.")
    }
