/*
 * Maps a database server type to its reader SQL class. Any type without a branch throws
 * UnsupportedOperationException naming that type.
 */
@file:JvmName("BulkByJvmNotificationReaderSqlKt")

package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.queue.BulkByJvmReaderSql
import com.vallezo.maximo.notify.util.db.DbServerType

fun newBulkByJvmReaderSql(serverType: DbServerType): BulkByJvmReaderSql {
  return when (serverType) {
    DbServerType.ORACLE -> OracleReaderSql()
    DbServerType.MSSQL -> SqlServerReaderSql()
    DbServerType.DB2 -> DB2ReaderSql()
    DbServerType.MYSQL -> MySqlReaderSql()
    DbServerType.POSTGRESQL -> PostgresReaderSql()
    else -> throw UnsupportedOperationException("Unsupported database type: $serverType.")
  }
}
