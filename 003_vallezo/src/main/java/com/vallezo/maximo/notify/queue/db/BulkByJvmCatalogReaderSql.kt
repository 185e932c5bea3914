/*
 * Picks the reader SQL that matches the database server type. Oracle, SQL Server, DB2, MySQL and
 * PostgreSQL are covered, and any other type throws UnsupportedOperationException.
 */
package com.vallezo.maximo.notify.queue.db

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
