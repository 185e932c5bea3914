/*
 * Picks the writer SQL that matches the database server type. It covers the same five databases as
 * the reader factory and throws UnsupportedOperationException for any other type.
 */
package com.vallezo.maximo.notify.queue.db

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
