/*
 * Shows catalog queue jobs that are in error and applies delete or retry decisions back to the
 * queue table. setup queries the failed jobs on the queue connection and appends one row per job,
 * translating the numeric PROCTYPE and JOBTYPE codes into labels. reset clears and reloads.
 * execute walks every row, deletes the jobs marked for deletion, resets those marked for retry and
 * commits afterwards. getMboInstance creates MonitorCatalogQueueDetail rows, which lets execute
 * treat each row as MonitorQueueDetailRemote.
 */
package com.vallezo.maximo.notify.virtual

import com.vallezo.maximo.notify.queue.catalog.CatalogJobRepo
import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.util.MboSetIterator
import psdi.mbo.Mbo
import psdi.mbo.MboRemote
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet
import psdi.mbo.NonPersistentMboSet

class MonitorCatalogQueueDetailSet(ms: MboServerInterface) : NonPersistentMboSet(ms) {

    override fun getMboInstance(ms: MboSet?): Mbo {
        return MonitorCatalogQueueDetail(ms!!)
    }

    override fun reset() {
        // The set is cleared first so that reloading does not append copies of rows already shown.
        this.clear()
        setup()
    }

    override fun setup(): MboRemote? {
        DbConnectionManager.getInstance().queueConnection.useConn { con ->
            CatalogJobRepo.queryJobsInError(con) { rs ->
                while (rs.next()) {

                    val mbo = addAtEnd()
                    mbo.setValue("QUEUEID", rs.getLong("ISCATALOGJOBQUEUEID"))
                    mbo.setValue("LASTERRORMSG", rs.getString("LASTERRORMSG"))
                    mbo.setValue("CATALOGID", rs.getLong("CATALOGID"))
                    mbo.setValue("OBJECTNAME", rs.getString("OBJECTNAME"))
                    mbo.setValue("REVISION", rs.getInt("REVISION"))
                    mbo.setValue("HOST", rs.getString("HOSTNAME"))
                    mbo.setValue("NODE", rs.getString("MXNAME"))
                    mbo.setValue("LANGCODE", rs.getString("LANGCODE"))
                    // For example, PROCTYPE 1 is shown as AGGREGATE, and any code other than 0 or
                    // 1 is shown as UNKNOWN.
                    when (rs.getInt("PROCTYPE")) {
                        0 -> mbo.setValue("PROCTYPE", "RECORD")
                        1 -> mbo.setValue("PROCTYPE", "AGGREGATE")
                        else -> mbo.setValue("PROCTYPE", "UNKNOWN")
                    }
                    // Codes 0 to 5 map to fixed labels; any other value is shown as UNKNOWN.
                    when (rs.getInt("JOBTYPE")) {
                        0 -> mbo.setValue("JOBTYPE", "EVAL")
                        1 -> mbo.setValue("JOBTYPE", "INITIALIZE")
                        2 -> mbo.setValue("JOBTYPE", "INITIALIZE FINALIZE")
                        3 -> mbo.setValue("JOBTYPE", "PRELOAD")
                        4 -> mbo.setValue("JOBTYPE", "RECONCILE FULL")
                        5 -> mbo.setValue("JOBTYPE", "RECONCILE PARTIAL")
                        else -> mbo.setValue("JOBTYPE", "UNKNOWN")
                    }
                }
            }
        }

        // Returns the first loaded row, matching the contract of setup to hand back the initial
        // record.
        return getMbo(0)

    }

    override fun execute() {

        // The standard execute runs before any queue rows are touched.
        super.execute()

        DbConnectionManager.getInstance().queueConnection.useConn { con ->

            MboSetIterator<MboRemote>(this).forEach {
                it as MonitorQueueDetailRemote

                // A row marked both for deletion and for retry gets both calls: the delete first,
                // then the reset.
                if (it.toBeDeleted()) {
                    CatalogJobRepo.deleteJob(con, it.getLong("QUEUEID"))
                }

                if (it.toBeRetried()) {
                    CatalogJobRepo.resetJob(con, it.getLong("QUEUEID"))
                }
            }

            // commitIfApplicable is called once, after every row has been processed, on the same
            // connection used for the deletes and resets.
            con.commitIfApplicable()
        }

    }
}
