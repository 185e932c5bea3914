/*
 * Inserts one iscatalogjobqueue row per given job, all with jobstatus 0 and the same processor
 * type, priority and job type, then commits once at the end. On MySQL it first takes the
 * lockauxiliary 'catalog' row lock. An empty job list still takes the lock and commits.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.executeUpdate
import com.vallezo.maximo.notify.util.insert
import com.vallezo.maximo.notify.util.db.DbServerType
import java.sql.Connection
import java.sql.Timestamp
import psdi.mbo.MaxSequence
import psdi.server.MXServer

internal class AddJobsAction(
        private val jobs: List<CatalogQueueJob>,
        private val processorType: Int,
        private val evalPriority: Int,
        private val jobType: Int
) : (Connection) -> Unit {
    override fun invoke(conn: Connection) {
        if (CatalogJobRepo.dbAccessor.dbServerType == DbServerType.MYSQL) {
            conn.executeUpdate("UPDATE lockauxiliary SET locktype = 'catalog' WHERE locktype = 'catalog'")
        }
        jobs.forEach { job ->
            val attributes = linkedMapOf<String, Any?>(
                    "proctype" to processorType,
                    "priority" to evalPriority,
                    "jobstatus" to 0L,
                    "jobtype" to jobType,
                    "parent" to job.parent,
                    "catalogid" to job.catalogid,
                    "revision" to job.revision,
                    "langcode" to job.langCode,
                    "recordid" to job.recordid,
                    "whereclause" to job.whereClause
            )
            // Only on a Maximo database are the row's dateadded, taken from the MXServer clock,
            // and its primary key from MaxSequence for ISCATALOGJOBQUEUE set here.
            if (CatalogJobRepo.dbAccessor.isMaximoDB()) {
                attributes["dateadded"] = Timestamp(MXServer.getMXServer().date.time)
                attributes["iscatalogjobqueueid"] = MaxSequence.generateKey(conn, "ISCATALOGJOBQUEUE", "ISCATALOGJOBQUEUEID")
            }
            conn.insert("iscatalogjobqueue", attributes)
        }
        conn.commitIfApplicable()
    }
}
