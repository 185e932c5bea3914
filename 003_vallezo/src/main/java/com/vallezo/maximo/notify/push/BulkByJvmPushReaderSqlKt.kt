/*
 * Picks the reader SQL for the database type; JvmName makes Java's facade class
 * BulkByJvmPushReaderSqlKt rather than the default BulkByJvmPushReaderSqlKtKt.
 */
@file:JvmName("BulkByJvmPushReaderSqlKt")

package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.queue.BulkByJvmReaderSql
import com.vallezo.maximo.notify.util.db.DbServerType

/**
 * Any DbServerType other than these five throws UnsupportedOperationException naming the type.
 */
fun newBulkByJvmReaderSql(serverType: DbServerType): BulkByJvmReaderSql =
    when (serverType) {
        DbServerType.ORACLE -> OracleReaderSql()
        DbServerType.MSSQL -> SqlServerReaderSql()
        DbServerType.DB2 -> DB2ReaderSql()
        DbServerType.MYSQL -> MySqlReaderSql()
        DbServerType.POSTGRESQL -> PostgresReaderSql()
        else -> throw UnsupportedOperationException("Unsupported database type: $serverType.")
    }
