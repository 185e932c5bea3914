/*
 * Base writer SQL for catalog jobs. A successful job's row is deleted. A failed job goes back to
 * status 0 with its claim fields cleared, while a stopped job gets status 3 and keeps its claim
 * fields.
 */
package com.vallezo.maximo.notify.queue.db

import com.vallezo.maximo.notify.queue.BulkByJvmWriterSql

import java.sql.Connection

abstract class BulkByJvmCatalogJobWriterSql : BulkByJvmWriterSql {

  override fun successSql(): String {
    return "delete from iscatalogjobqueue where iscatalogjobqueueid = ?"
  }

  override fun errorSql(): String {
    // Placeholders are bound in this order: error count, error message, and then the queue id. The
    // same order is used in stopSql.
    return """update iscatalogjobqueue 
set errorcount = ?, 
    jobstatus = 0, 
    lasterrormsg = ?, 
    hostname = NULL, 
    mxname = NULL, 
    threadname = NULL 
where iscatalogjobqueueid = ?"""
  }

  override fun stopSql(): String {
    return """update iscatalogjobqueue 
   set errorcount = ?, 
       jobstatus = 3, 
       lasterrormsg = ? 
   where iscatalogjobqueueid = ?"""
  }

  override fun lock(connection: Connection, lockName: String) {
  }

  override fun unlock(connection: Connection, lockName: String) {
  }

}
