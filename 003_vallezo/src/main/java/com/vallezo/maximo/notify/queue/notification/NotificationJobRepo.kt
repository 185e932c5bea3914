/*
 * Stores notification jobs as rows of isnotifyrefreshqueue, where the job type is encoded in the
 * isuserexpand/isuserrefresh pair and the state in the locked, active and inerror flags. A
 * processor identified by host, node and thread name claims free rows by setting locked and
 * writing itself into the holder columns, then marks one active, and finally deletes it or records
 * an error through reportError. The free* methods clear flags to return stuck or failed rows to
 * the pool. Every method reaches the database through getQConn. The overloads taking a Connection
 * run inside the caller's connection and never commit.
 */
package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.queue.ProcessorKey
import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.executeQuery
import com.vallezo.maximo.notify.util.executeUpdate
import com.vallezo.maximo.notify.util.getNullableLong
import com.vallezo.maximo.notify.util.insert
import com.vallezo.maximo.notify.util.map
import com.vallezo.maximo.notify.util.mapNotNull
import com.vallezo.maximo.notify.util.queryForExists
import com.vallezo.maximo.notify.util.db.queryRaw
import com.vallezo.maximo.notify.util.repeatOnDeadlock
import com.vallezo.maximo.notify.util.sqlFormat
import com.vallezo.maximo.notify.util.use
import com.vallezo.maximo.notify.util.usePrepStatement
import com.vallezo.maximo.notify.util.db.DataUtils
import com.vallezo.maximo.notify.util.db.DbConnectionAccessor
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.notify.util.db.DbServerType
import psdi.server.MXServer
import java.rmi.RemoteException
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.util.Date

object NotificationJobRepo {

    /**
     * A write that leaves the lockauxiliary row unchanged; on MySQL each state-changing method
     * runs it first on the same connection, so those changes line up behind the lock on that row
     * while a transaction holds it.
     */
    private const val lockAuxiliarySqlStr = "UPDATE lockauxiliary SET locktype = 'notification' WHERE locktype = 'notification'"

    /**
     * Looked up from the DbConnectionManager singleton on every call rather than cached in the
     * object.
     */
    internal fun getQConn(): DbConnectionAccessor = DbConnectionManager.getInstance().queueConnection

    /**
     * Inserts the job as free (active and locked false) and returns its queue id; the id comes
     * from one of two places depending on the database.
     */
    fun addJob(job: NotificationJob): Long = getQConn().useConn { conn ->
        val isUserExpand = job.jobType == NotificationJob.NotificationJobType.USEREXPAND
        val isUserRefresh = job.jobType == NotificationJob.NotificationJobType.USERREFRESH

        // On the Maximo database the id is fetched before the insert and written explicitly,
        // together with dateadded from the server clock; the other branch leaves both to the
        // database.
        var jobId = if (getQConn().isMaximoDB()) {
            val newJobId = getNextMBOJobId(conn)
            conn.insert(
                tableName = "isnotifyrefreshqueue",
                attributes = mapOf(
                    "active" to false,
                    "inerror" to job.inError,
                    "locked" to false,
                    "isuserexpand" to isUserExpand,
                    "isuserrefresh" to isUserRefresh,
                    "notifyid" to job.notifyId,
                    "recordid" to job.recordId,
                    "dateadded" to MXServer.getMXServer().date,
                    "notifyrefreshqueuid" to newJobId,
                    "priority" to job.jobType.priority,
                    "lasterrormsg" to job.lastErrorMsg
                )
            )
            newJobId
        } else {
            val sqlStr = """INSERT INTO isnotifyrefreshqueue (active, inerror, locked, isuserexpand, isuserrefresh, notifyid, recordid, priority, lasterrormsg)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"""
            val bindArgs: List<Any?> = listOf(
                false,
                job.inError,
                false,
                isUserExpand,
                isUserRefresh,
                job.notifyId,
                job.recordId,
                job.jobType.priority,
                job.lastErrorMsg
            )

            // The database assigns the queue id; read it back from the generated keys
            conn.usePrepStatement(sqlStr, bindArgs, generatedKeys = listOf("notifyrefreshqueuid")) { statement ->
                statement.executeUpdate()
                // The statement was prepared asking for notifyrefreshqueuid as a generated key, so
                // column 1 of the first row is the new id; a missing row is turned into an
                // SQLException instead of returning a bogus id.
                statement.generatedKeys.use { generatedKeys ->
                    if (!generatedKeys.next()) {
                        throw SQLException("The generated value of `notifyrefreshqueuid` was not available following Insert into `isnotifyrefreshqueue`")
                    }
                    generatedKeys.getLong(1)
                }
            }
        }

        // Runs for both branches, so the returned id names a row the caller can already see when a
        // commit applies.
        conn.commitIfApplicable()
        jobId
    }

    /**
     * Reports whether a row exists with exactly the given type and status. Each status sets one of
     * locked/active/inerror to true and the other two to false. For example, RECORD with AVAILABLE
     * binds isuserexpand=false, isuserrefresh=false, locked=false, active=false, inerror=false.
     */
    fun findMatch(notifyId: Long, jobType: NotificationJob.NotificationJobType, jobStatus: NotificationJob.JobStatus, recordId: Long? = null): Boolean {
        // On SQL Server the NOLOCK hint lets this check read without waiting on rows other
        // sessions have locked.
        val sqlServer = if (getQConn().dbServerType == DbServerType.MSSQL) "WITH (NOLOCK)" else ""
        return getQConn().useConn { conn ->
            conn.repeatOnDeadlock {
                if (recordId != null) {
                    val sqlStr = """
                        SELECT * 
                        FROM isnotifyrefreshqueue $sqlServer
                        WHERE notifyid = ?
                        AND isuserexpand = ? AND isuserrefresh = ?
                        AND locked = ? AND active = ? AND inerror = ? 
                        AND recordid = ?
                        """.trimIndent()
                    conn.queryForExists(sqlStr, listOf(
                        notifyId,
                        jobType == NotificationJob.NotificationJobType.USEREXPAND,
                        jobType == NotificationJob.NotificationJobType.USERREFRESH,
                        jobStatus == NotificationJob.JobStatus.LOCKED,
                        jobStatus == NotificationJob.JobStatus.ACTIVE,
                        jobStatus == NotificationJob.JobStatus.ERROR,
                        recordId
                    ))
                } else {
                    val sqlStr = """
                    SELECT * 
                    FROM isnotifyrefreshqueue $sqlServer
                    WHERE notifyid = ? AND isuserexpand = ? AND isuserrefresh = ?
                    AND locked = ? AND active = ? AND inerror = ?
                    AND recordid IS NULL
                    """.trimIndent()
                    conn.queryForExists(sqlStr, listOf(
                        notifyId,
                        jobType == NotificationJob.NotificationJobType.USEREXPAND,
                        jobType == NotificationJob.NotificationJobType.USERREFRESH,
                        jobStatus == NotificationJob.JobStatus.LOCKED,
                        jobStatus == NotificationJob.JobStatus.ACTIVE,
                        jobStatus == NotificationJob.JobStatus.ERROR
                    ))
                }
            }
        }
    }

    /**
     * Snapshot of the whole queue as returned by queueCounts.
     */
    data class QueueStateData(
        val countTotal: Int,
        val countActive: Int,
        val countError: Int,
        val countUserRefresh: Int,
        val lastDateAdded: Date?
    )
    @Throws(RemoteException::class, SQLException::class)
    fun queueCounts(): QueueStateData {
        /**
         * SUM over the 0/1 flag columns counts rows with that flag set. On an empty table COUNT
         * gives 0, the SUMs give NULL, which getInt reads as 0, and MAX gives NULL, so
         * lastDateAdded is null.
         */
        val query = """SELECT COUNT(*) num_total,
    SUM(active) num_active,
    SUM(inerror) num_error,
    SUM(isuserrefresh) num_userrefresh,
    MAX(dateadded) last_added
FROM isnotifyrefreshqueue"""
        return getQConn().queryRaw(query) { rs ->
            if (rs.next()) {
                QueueStateData(
                    countTotal = rs.getInt("num_total"),
                    countActive = rs.getInt("num_active"),
                    countError = rs.getInt("num_error"),
                    countUserRefresh = rs.getInt("num_userrefresh"),
                    lastDateAdded = rs.getTimestamp("last_added")
                )
            } else {
                QueueStateData(0, 0, 0, 0, null)
            }
        }
    }

    // Locks up to [limit] free jobs of the given type for this processor, then reads back the locked rows
    fun claimJobs(processorKey: ProcessorKey, jobType: NotificationJob.NotificationJobType, limit: Int): List<NotificationJob> {
        val baseSelector = "inerror = 0 AND active = 0 AND locked = 0"
        val jobTypePredicate = when(jobType) {
            NotificationJob.NotificationJobType.USEREXPAND -> "$baseSelector AND isuserexpand = 1 AND isuserrefresh = 0"
            NotificationJob.NotificationJobType.USERREFRESH -> "$baseSelector AND isuserexpand = 0 AND isuserrefresh = 1"
            NotificationJob.NotificationJobType.RECORD      -> "$baseSelector AND isuserexpand = 0 AND isuserrefresh = 0"
        }

        // Each dialect needs its own form of "update the first N matching rows". On Oracle, SQL
        // Server and DB2 the rows are taken in ascending id order, so with limit 10 and 3 free
        // rows of the type only those 3 are locked. The MySQL, PostgreSQL and SQLite forms carry
        // no ORDER BY.
        when (getQConn().dbServerType) {
            DbServerType.ORACLE -> getQConn().executeUpdate(
                """
                    UPDATE isnotifyrefreshqueue 
                    SET inerror = 0, active = 0, locked = 1, host = ?, node = ?, threadname = ?
                    WHERE notifyrefreshqueuid IN (
                        SELECT notifyrefreshqueuid 
                        FROM isnotifyrefreshqueue 
                        WHERE $jobTypePredicate
                        ORDER BY notifyrefreshqueuid ASC
                        FETCH FIRST ? ROWS ONLY
                    )
                    """.trimIndent(),
                listOf(processorKey.host, processorKey.mxName, processorKey.threadName, limit)
            )
            // SQL Server updates through a CTE limited by TOP(?), so limit is the first bind
            // argument, ahead of the SET values.
            DbServerType.MSSQL -> getQConn().executeUpdate(
                """
                    WITH nrq AS (
                      SELECT TOP(?) *
                      FROM isnotifyrefreshqueue
                      WHERE $jobTypePredicate
                      ORDER BY notifyrefreshqueuid ASC
                    )
                    UPDATE nrq
                    SET inerror = ?, active = ?, locked = ?, host = ?, node = ?, threadname = ?
                    """.trimIndent(),
                listOf(limit, false, false, true, processorKey.host, processorKey.mxName, processorKey.threadName)
            )
            // DB2, MySQL, PostgreSQL and SQLite put limit into the SQL text instead of binding it;
            // being an Int it contributes only digits.
            DbServerType.DB2 -> getQConn().executeUpdate(
                """
                    UPDATE (
                      SELECT inerror, active, locked, host, node, threadname
                      FROM isnotifyrefreshqueue
                      WHERE $jobTypePredicate
                      ORDER BY notifyrefreshqueuid ASC
                      FETCH FIRST $limit ROWS ONLY
                    )
                    SET inerror = ?, active = ?, locked = ?, host = ?, node = ?, threadname = ?
                    """.trimIndent(),
                listOf(false, false, true, processorKey.host, processorKey.mxName, processorKey.threadName)
            )
            DbServerType.MYSQL -> getQConn().executeUpdate(
                """
                    UPDATE isnotifyrefreshqueue
                    SET inerror = ?, active = ?, locked = ?, host = ?, node = ?, threadname = ?
                    WHERE $jobTypePredicate
                    LIMIT $limit
                    """.trimIndent(),
                listOf(false, false, true, processorKey.host, processorKey.mxName, processorKey.threadName)
            )
            DbServerType.POSTGRESQL, DbServerType.SQLITE -> getQConn().executeUpdate(
                """
                    UPDATE isnotifyrefreshqueue
                    SET inerror = ?, active = ?, locked = ?, host = ?, node = ?, threadname = ?
                    WHERE notifyrefreshqueuid IN ( 
                        SELECT notifyrefreshqueuid 
                        FROM isnotifyrefreshqueue 
                        WHERE $jobTypePredicate
                        LIMIT $limit
                    )
                    """.trimIndent(),
                listOf(false, false, true, processorKey.host, processorKey.mxName, processorKey.threadName)
            )
            else -> throw UnsupportedOperationException("Unsupported database type: ${getQConn().dbServerType}")
        }

        // Reads back every row this processor holds in the locked-but-not-active state, including
        // rows claimed by earlier calls with the same key. The result can therefore be larger than
        // limit.
        val query = """SELECT *
FROM isnotifyrefreshqueue
WHERE (inerror = ? AND active = ? AND locked = ?)
AND (host = ? AND node = ? AND threadname = ?)"""

        val bindArgs = listOf(false, false, true, processorKey.host, processorKey.mxName, processorKey.threadName)
        return getQConn().queryRaw(query, bindArgs) { rs ->
            rs.map {
                NotificationJob(
                    jobId = rs.getLong("notifyrefreshqueuid"),
                    jobType = when {
                        rs.getBoolean("isuserexpand") -> NotificationJob.NotificationJobType.USEREXPAND
                        rs.getBoolean("isuserrefresh") -> NotificationJob.NotificationJobType.USERREFRESH
                        else -> NotificationJob.NotificationJobType.RECORD
                    },
                    notifyId = rs.getLong("notifyid"),
                    jobStatus = when {
                        rs.getBoolean("inerror") -> NotificationJob.JobStatus.ERROR
                        rs.getBoolean("active") -> NotificationJob.JobStatus.ACTIVE
                        rs.getBoolean("locked") -> NotificationJob.JobStatus.LOCKED
                        else -> NotificationJob.JobStatus.AVAILABLE
                    },
                    recordId = rs.getNullableLong("recordid"),
                    errorCount = rs.getInt("errorcount")
                )
            }
        }
    }

    /**
     * Marks the job active and locked under this processor's key. It returns true only when the
     * update touched a row, and commits only in that case.
     */
    fun activateJob(key: ProcessorKey, job: NotificationJob): Boolean = getQConn().useConn { conn ->
        if (getQConn().dbServerType == DbServerType.MYSQL) {
            conn.executeUpdate(lockAuxiliarySqlStr)
        }
        val numActivated = conn.executeUpdate(
            """UPDATE isnotifyrefreshqueue
SET inerror = ?, active = ?, locked = ?, host = ?, node = ?, threadname = ? 
WHERE notifyrefreshqueuid = ?""",
            listOf(false, true, true, key.host, key.mxName, key.threadName, job.jobId)
        )
        if (numActivated > 0) {
            conn.commitIfApplicable()
        }
        numActivated > 0
    }

    /**
     * Removes a job after processing. On MySQL it takes the auxiliary lock first, and it commits
     * in every case.
     */
    fun deleteJob(job: NotificationJob): Unit = getQConn().useConn {
        if (getQConn().dbServerType == DbServerType.MYSQL) {
            it.executeUpdate(lockAuxiliarySqlStr)
        }
        it.executeUpdate(
            "DELETE FROM isnotifyrefreshqueue WHERE notifyrefreshqueuid = ?",
            bindArgs = listOf(job.jobId)
        )
        it.commitIfApplicable()
    }

    /**
     * Deletes every queued row for the notification profile, whatever its state or holder.
     */
    fun discardJobsForProfile(notifyId: Long) {
        getQConn().executeUpdate(
            "DELETE FROM isnotifyrefreshqueue WHERE notifyid = ?",
            listOf(notifyId)
        )
    }

    /**
     * Frees the job for another attempt and counts the failure; inerror is set only once the new
     * count exceeds the maximum. With the default maximum of 5, a job at errorCount 5 becomes 6
     * and goes into error, while a null count becomes 1 and stays free. The holder columns are
     * left as they were.
     */
    fun reportError(job: NotificationJob, errMsg: String) {
        val maxErrorCount = PropUtil.getProp("informer.queue.maxerror")?.asInt() ?: 5
        val newErrorCount = (job.errorCount ?: 0) + 1
        // The DbConnectionConsumer form receives the server type with the connection, so the MySQL
        // check does not call getQConn again.
        getQConn().useConn(DataUtils.DbConnectionConsumer { conn, dbServerType ->
            if (dbServerType == DbServerType.MYSQL) {
                conn.executeUpdate(lockAuxiliarySqlStr)
            }
            conn.executeUpdate(
                """UPDATE isnotifyrefreshqueue
SET active = ?, locked = ?, inerror = ?, errorcount = ?, lasterrormsg = ?
WHERE notifyrefreshqueuid = ? """.sqlFormat(),
                listOf(
                    false,
                    false,
                    (newErrorCount > maxErrorCount),
                    newErrorCount,
                    errMsg,
                    job.jobId
                )
            )
            conn.commitIfApplicable()
        })
    }

    /**
     * Releases every row held by this processor, including errored ones, and clears the holder
     * columns; errorcount is kept, so past failures still count toward the maximum.
     */
    fun freeJobsFor(processorKey: ProcessorKey) {
        getQConn().useConn {
            if (getQConn().dbServerType == DbServerType.MYSQL) {
                it.executeUpdate(lockAuxiliarySqlStr)
            }
            it.executeUpdate(
                """UPDATE isnotifyrefreshqueue
SET locked = ?, active = ?, inerror = ?, host = ?, node = ?, threadname = ?
WHERE host = ? AND node = ? AND threadname = ?""",
                listOf(
                    false, false, false, null, null, null,
                    processorKey.host, processorKey.mxName, processorKey.threadName
                )
            )

            it.commitIfApplicable()
        }
    }

    /**
     * Retries errored rows that are not held by anyone, resetting errorcount to 0 so each gets the
     * full error allowance again; holder columns are untouched.
     */
    fun freeJobsInError() {
        getQConn().executeUpdate(
            """UPDATE isnotifyrefreshqueue
SET locked = ?, active = ?, inerror = ?, errorcount = ?
WHERE active = ? AND locked = ? AND inerror = ?""",
            listOf(false, false, false, 0, false, false, true)
        )
    }

    /**
     * Releases every active or locked row regardless of which processor holds it, clearing the
     * holder columns but leaving errorcount as it is.
     */
    fun freeJobsActive() {
        getQConn().executeUpdate(
            """UPDATE isnotifyrefreshqueue
SET locked = ?, active = ?, inerror = ?,
    host = ?, node = ?, threadname = ?
WHERE active = ? OR locked = ?""",
            listOf(false, false, false, null, null, null, true, true)
        )
    }

    /**
     * Collects the distinct holder triples across all rows, whatever their flags; rows freed by
     * the methods above have null holder columns and yield no key.
     */
    fun allActiveJobHolders(): List<ProcessorKey> {
        val query = "SELECT DISTINCT host, node, threadname FROM isnotifyrefreshqueue"
        return getQConn().queryRaw(query, emptyList()) { rs ->
            rs.mapNotNull {
                val host = rs.getString("host")
                val node = rs.getString("node")
                val threadName = rs.getString("threadname")
                // Rows without a complete holder are skipped
                if (host != null && node != null && threadName != null) {
                    ProcessorKey(
                        host = host,
                        mxName = node,
                        threadName = threadName
                    )
                } else {
                    null
                }
            }
        }
    }

    /**
     * Selects errored rows in ascending id order on the caller's connection and hands the
     * ResultSet to block through executeQuery.
     */
    fun queryJobsInError(con: Connection, block: (ResultSet) -> Unit) {
        con.executeQuery(
            """SELECT notifyrefreshqueuid, lasterrormsg, notifyid, recordid, isuserexpand, isuserrefresh, host, node 
FROM isnotifyrefreshqueue 
WHERE inerror = 1
ORDER BY notifyrefreshqueuid asc"""
        ) {
            block(it)
        }
    }

    /**
     * Uses the caller's connection and does not commit, leaving the transaction to the caller.
     */
    fun deleteJob(con: Connection, queueId: Long) {
        con.executeUpdate(
            "DELETE FROM isnotifyrefreshqueue WHERE notifyrefreshqueuid = ?",
            listOf(queueId)
        )
    }

    /**
     * Returns one row to a fully fresh state: all flags cleared, errorcount 0 and no holder. Like
     * deleteJob above, it does not commit.
     */
    fun resetJob(con: Connection, queueId: Long) {
        con.executeUpdate(
            """UPDATE isnotifyrefreshqueue
SET locked = 0, 
    active = 0, 
    inerror = 0, 
    errorcount = 0,
    host=null, 
    node=null, 
    threadname=null
WHERE notifyrefreshqueuid = ?""",
            listOf(queueId)
        )
    }

}
