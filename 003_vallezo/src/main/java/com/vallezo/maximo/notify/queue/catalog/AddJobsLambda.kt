/*
 * Inserts one iscatalogjobqueue row per job, with the shared processor type, priority and job
 * type, and commits once after all inserts. On MySQL it first runs the same no-op update of the
 * lockauxiliary 'catalog' row. An empty list writes no rows.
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

internal class AddJobsLambda(
    private val jobs: List<CatalogQueueJob>,
    private val processorType: Int,
    private val evalPriority: Int,
    private val jobType: Int
) : ((Connection) -> Unit) {

    override fun invoke(conn: Connection) {
        if (CatalogJobRepo.dbAccessor.dbServerType == DbServerType.MYSQL) {
            conn.executeUpdate("UPDATE lockauxiliary SET locktype = 'catalog' WHERE locktype = 'catalog'")
        }
        for (job in jobs) {
            val attributes = mutableMapOf<String, Any?>().apply {
                put("proctype", processorType)
                put("priority", evalPriority)
                // Status 0 is below 2, so ActivateJobsForSignatureLambda can later claim these
                // rows.
                put("jobstatus", 0L)
                put("jobtype", jobType)

                put("parent", job.parent)
                put("catalogid", job.catalogid)
                put("revision", job.revision)

                put("langcode", job.langCode)

                put("recordid", job.recordid)
                put("whereclause", job.whereClause)

                // The date and key columns are put in the map only for a Maximo database;
                // otherwise they are left out of the insert.
                if (CatalogJobRepo.dbAccessor.isMaximoDB()) {
                    put("dateadded", Timestamp(MXServer.getMXServer().date.time))

                    // MaxSequence.generateKey is called once per job on this same connection,
                    // giving each row its own id.
                    val id = MaxSequence.generateKey(conn, "ISCATALOGJOBQUEUE", "ISCATALOGJOBQUEUEID")
                    put("iscatalogjobqueueid", id)
                }
            }

            conn.insert("iscatalogjobqueue", attributes)
        }

        conn.commitIfApplicable()
    }
}
