/*
 * Supplies notification-queue SQL that records what happened to a claimed row: delete it on
 * success, release it with error details on error, or mark it in error on stop. The locking hooks
 * here do nothing.
 */
package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.queue.BulkByJvmWriterSql
import java.sql.Connection

abstract class BulkByJvmNotificationWriterSql : BulkByJvmWriterSql {
  override fun successSql(): String {
    // Success removes the row outright.
    return "DELETE FROM isnotifyrefreshqueue WHERE notifyrefreshqueuid = ?"
  }

  /**
   * Clears active, locked and inerror, and nulls the host, node and threadname that claimSql
   * wrote. Binds errorcount, lasterrormsg, then notifyrefreshqueuid.
   */
  override fun errorSql(): String {
    val sql = StringBuilder()
    sql.appendLine("UPDATE isnotifyrefreshqueue")
    sql.appendLine("SET active = 0, ")
    sql.appendLine("    locked = 0, ")
    sql.appendLine("    inerror = 0, ")
    sql.appendLine("    errorcount = ?, ")
    sql.appendLine("    lasterrormsg = ?, ")
    sql.appendLine("    host=null, ")
    sql.appendLine("    node=null, ")
    sql.appendLine("    threadname=null")
    sql.append("WHERE notifyrefreshqueuid = ?")
    return sql.toString()
  }

  /**
   * Unlike errorSql, this sets inerror to 1 and leaves host, node and threadname as claimed. It
   * binds in the same order.
   */
  override fun stopSql(): String {
    val sql = StringBuilder()
    sql.appendLine("UPDATE isnotifyrefreshqueue")
    sql.appendLine("SET active = 0, ")
    sql.appendLine("    locked = 0, ")
    sql.appendLine("    inerror = 1, ")
    sql.appendLine("    errorcount = ?, ")
    sql.appendLine("    lasterrormsg = ?")
    sql.append("WHERE notifyrefreshqueuid = ?")
    return sql.toString()
  }

  override fun lock(connection: Connection, lockName: String) {
  }

  override fun unlock(connection: Connection, lockName: String) {
  }
}
