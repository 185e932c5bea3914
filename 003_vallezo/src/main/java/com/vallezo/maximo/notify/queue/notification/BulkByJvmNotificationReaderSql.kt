/*
 * Supplies notification-queue SQL for reader subclasses: the ordering clauses and the update that
 * claims a queue row. The locking hooks here do nothing.
 */
package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.queue.BulkByJvmReaderSql
import java.sql.Connection
import java.sql.SQLException

abstract class BulkByJvmNotificationReaderSql : BulkByJvmReaderSql {
  override fun orderBySql(orderBy: BulkByJvmReaderSql.OrderBy): String {
    return when(orderBy) {
      // Rows with equal priority fall back to queue id order, so PRIORITY behaves as FIFO within
      // each priority.
      BulkByJvmReaderSql.OrderBy.PRIORITY -> "order by priority, notifyrefreshqueuid"
      BulkByJvmReaderSql.OrderBy.FIFO -> "order by notifyrefreshqueuid"
      BulkByJvmReaderSql.OrderBy.NONE -> ""
    }
  }

  /**
   * Marks the row active and locked, clears inerror, and records this host, node and thread.
   * Placeholders bind in the order host, node, threadname, notifyrefreshqueuid.
   */
  override fun claimSql(): String {
    val sql = StringBuilder()
    sql.appendLine("update isnotifyrefreshqueue ")
    sql.appendLine("SET inerror = 0, ")
    sql.appendLine("    active = 1, ")
    sql.appendLine("    locked = 1, ")
    sql.appendLine("    host = ?, ")
    sql.appendLine("    node = ?, ")
    sql.appendLine("    threadname = ?")
    sql.append("where notifyrefreshqueuid = ?")

    return sql.toString()
  }

  override fun lock(connection: Connection, lockName: String) {
  }

  override fun unlock(connection: Connection, lockName: String) {

  }

  @Throws(SQLException::class)
  override fun handleException(exception: SQLException): Boolean {
    return false
  }
}
