/*
 * Lists notification jobs that are in error as non-persistent rows and writes user choices back to
 * the queue. setup reads the error jobs over the queue connection and adds one
 * MonitorNotificationQueueDetail per result row, and reset repeats that read. execute walks the
 * rows and deletes or resets each job by QUEUEID, committing once after the loop.
 */
package com.vallezo.maximo.notify.virtual

import com.vallezo.maximo.notify.queue.notification.NotificationJobRepo
import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.util.MboSetIterator

import psdi.mbo.Mbo
import psdi.mbo.MboRemote
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet
import psdi.mbo.NonPersistentMboSet

class MonitorNotificationQueueDetailSet(ms: MboServerInterface) : NonPersistentMboSet(ms) {

    override fun getMboInstance(ms: MboSet?): Mbo {
        return MonitorNotificationQueueDetail(ms!!)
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
            NotificationJobRepo.queryJobsInError(con) { rs ->
                while (rs.next()) {
                    val mbo = addAtEnd()
                    mbo.setValue("QUEUEID", rs.getLong("NOTIFYREFRESHQUEUID"))
                    mbo.setValue("LASTERRORMSG", rs.getString("LASTERRORMSG"))
                    mbo.setValue("NOTIFYID", rs.getLong("NOTIFYID"))
                    mbo.setValue("RECORDID", rs.getLong("RECORDID"))
                    mbo.setValue("HOST", rs.getString("HOST"))
                    mbo.setValue("NODE", rs.getString("NODE"))
                    // ISUSEREXPAND is checked before ISUSERREFRESH, so a row with both flags true
                    // gets USEREXPAND, and a row with neither gets RECORD.
                    if (rs.getBoolean("ISUSEREXPAND"))
                        mbo.setValue("JOBTYPE", "USEREXPAND")
                    else if (rs.getBoolean("ISUSERREFRESH"))
                        mbo.setValue("JOBTYPE", "USERREFRESH")
                    else
                        mbo.setValue("JOBTYPE", "RECORD")
                }
            }
        }
        // Returns the first row, or null when no job was found in error.
        return getMbo(0)
    }

    override fun execute() {
        super.execute()

        DbConnectionManager.getInstance().queueConnection.useConn { con ->
            for (row in MboSetIterator<MboRemote>(this)) {
                val mbo = row as MonitorQueueDetailRemote
                // A row marked for both deletion and retry gets deleteJob and then resetJob, in
                // that order.
                if (mbo.toBeDeleted()) {
                    NotificationJobRepo.deleteJob(con, mbo.getLong("QUEUEID"))
                }
                if (mbo.toBeRetried()) {
                    NotificationJobRepo.resetJob(con, mbo.getLong("QUEUEID"))
                }
            }
            con.commitIfApplicable()
        }
    }

}
