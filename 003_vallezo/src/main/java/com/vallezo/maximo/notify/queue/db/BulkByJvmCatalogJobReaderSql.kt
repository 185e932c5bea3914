/*
 * Base reader SQL shared by the catalog job queue. It supplies the ordering clause and the claim
 * update on iscatalogjobqueue. Locking is a no-op, and SQL errors are reported as not handled by
 * returning false.
 */
package com.vallezo.maximo.notify.queue.db

import com.vallezo.maximo.notify.queue.BulkByJvmReaderSql

import java.sql.Connection
import java.sql.SQLException

abstract class BulkByJvmCatalogJobReaderSql : BulkByJvmReaderSql {

  override fun orderBySql(orderBy: BulkByJvmReaderSql.OrderBy): String {
    return when (orderBy) {
      // Priority comes first, and the id breaks ties.
      BulkByJvmReaderSql.OrderBy.PRIORITY -> "order by priority, iscatalogjobqueueid"
      BulkByJvmReaderSql.OrderBy.FIFO -> "order by iscatalogjobqueueid"
      BulkByJvmReaderSql.OrderBy.NONE -> ""
    }
  }

  /**
   * Placeholders are bound in this order: job status, host name, mx name, thread name, and then
   * the queue id.
   */
  override fun claimSql(): String {
    return """update iscatalogjobqueue 
   set jobStatus = ?,
       hostname = ?,
       mxname = ?,
       threadname = ?
where iscatalogjobqueueid = ?"""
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
