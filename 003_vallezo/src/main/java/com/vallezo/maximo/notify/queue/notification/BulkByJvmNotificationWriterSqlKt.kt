/*
 * Maps a database server type to its writer SQL class. Any type without a branch throws
 * UnsupportedOperationException naming that type.
 */
@file:JvmName("BulkByJvmNotificationWriterSqlKt")

package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.queue.BulkByJvmWriterSql
import com.vallezo.maximo.notify.util.db.DbServerType

fun newBulkByJvmWriterSql(serverType: DbServerType): BulkByJvmWriterSql {
  return when (serverType) {
    DbServerType.ORACLE -> OracleWriterSql()
    DbServerType.MSSQL -> SqlServerWriterSql()
    DbServerType.DB2 -> DB2WriterSql()
    DbServerType.MYSQL -> MySqlWriterSql()
    DbServerType.POSTGRESQL -> PostgresWriterSql()
    else -> throw UnsupportedOperationException("Unsupported database type: $serverType.")
  }
}
