/*
 * Lists push jobs that are in error as non-persistent rows and writes user choices back to the
 * push queue. setup reads the error jobs over the queue connection and adds one
 * MonitorPushQueueDetail per result row, and reset repeats that read. execute walks the rows and
 * deletes or resets each job by QUEUEID, committing once after the loop.
 */
package com.vallezo.maximo.notify.virtual

import com.vallezo.maximo.notify.push.PushQueueRepo
import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.util.MboSetIterator

import psdi.mbo.Mbo
import psdi.mbo.MboRemote
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet
import psdi.mbo.NonPersistentMboSet

class MonitorPushQueueDetailSet(ms: MboServerInterface) : NonPersistentMboSet(ms) {

    override fun getMboInstance(ms: MboSet?): Mbo {
        return MonitorPushQueueDetail(ms!!)
    }

    /**
     * Clearing first keeps a reload from appending the same jobs again, since setup only adds
     * rows.
     */
    override fun reset() {
        this.clear()
        this.setup()
    }

    override fun setup(): MboRemote? {
        DbConnectionManager.getInstance().queueConnection.useConn { con ->
            PushQueueRepo.queryJobsInError(con) {rs ->
                while (rs.next()) {
                    val mbo = addAtEnd()
                    mbo.setValue("QUEUEID", rs.getLong("PUSHQUEUEID"))
                    // The error text comes from ERRORMSG here, and JOBTYPE is copied straight from
                    // PUSHTYPE rather than derived from flags.
                    mbo.setValue("LASTERRORMSG", rs.getString("ERRORMSG"))
                    mbo.setValue("JOBTYPE", rs.getString("PUSHTYPE"))
                    mbo.setValue("NOTIFYNUM", rs.getString("NOTIFYNUM"))
                    mbo.setValue("CATALOG", rs.getString("CATALOG"))
                    mbo.setValue("PARTITIONNAME", rs.getString("PARTITIONNAME"))
                    mbo.setValue("PUSHDEVICEID", rs.getLong("PUSHDEVICEID"))
                    mbo.setValue("HOST", rs.getString("HOST"))
                    mbo.setValue("NODE", rs.getString("NODE"))
                }
            }
        }
        // Returns the first row, or null when no push job was found in error.
        return getMbo(0)
    }

    override fun execute() {
        super.execute()

        DbConnectionManager.getInstance().queueConnection.useConn { con ->
            for(row in MboSetIterator<MboRemote>(this)) {
                val mbo = row as MonitorQueueDetailRemote
                // A row marked for both deletion and retry gets deleteJob and then resetJob, in
                // that order.
                if (mbo.toBeDeleted()) {
                    PushQueueRepo.deleteJob(con, mbo.getLong("QUEUEID"))
                }
                if (mbo.toBeRetried()) {
                    PushQueueRepo.resetJob(con, mbo.getLong("QUEUEID"))
                }
            }
            con.commitIfApplicable()
        }
    }
}
