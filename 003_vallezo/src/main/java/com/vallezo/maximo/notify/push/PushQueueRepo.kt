/*
 * Keeps push jobs in the ispushqueue table and moves each row through its states. add inserts a
 * free row unless a matching inactive row already exists. claimJobs marks every free, non-error
 * row as active for one processor and reads those rows back as PushQueueJob objects. reportSuccess
 * then deletes a row and reportError releases it or parks it in error. A row's state is held in
 * the active and inerror flags, and its holder in host, node and threadname. The free* and reset
 * methods return rows to the free state, while the count and listing methods support monitoring.
 */
package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.queue.ProcessorKey
import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.executeQuery
import com.vallezo.maximo.notify.util.executeReadOnceQuery
import com.vallezo.maximo.notify.util.executeUpdate
import com.vallezo.maximo.notify.util.getNullableLong
import com.vallezo.maximo.notify.util.insert
import com.vallezo.maximo.notify.util.map
import com.vallezo.maximo.notify.util.queryForExists
import com.vallezo.maximo.notify.util.sqlFormat
import com.vallezo.maximo.notify.util.toInt
import com.vallezo.maximo.notify.util.db.DbConnectionAccessor
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import java.sql.Connection
import java.sql.ResultSet
import psdi.mbo.MaxSequence
import psdi.mbo.MboRemote

object PushQueueRepo {

    /**
     * The getter runs on every access, so the accessor is fetched from DbConnectionManager each
     * time instead of being cached.
     */
    private val dbAccessor: DbConnectionAccessor
        get() = DbConnectionManager.getInstance().getQueueConnection()

    /**
     * The duplicate check and the insert run inside the same useConn block. Which columns count
     * toward a match depends on the job type and on whether partitionName is set.
     */
    fun add(job: PushQueueJob) {
        dbAccessor.useConn { conn ->
            val duplicateFound: Boolean = when {
                // Only rows with active = false count as duplicates, so a job already claimed by a
                // processor does not block a new row for the same work.
                job.type == PushQueueManager.PushType.CATALOG && job.partitionName == null -> {
                    // If there is already a job for the same device, config, configgroup and language, don't add another job
                    conn.queryForExists(
                        """
                    SELECT 1 FROM ispushqueue
                    WHERE pushtype = ? AND pushdeviceid = ? AND active = ?
                    AND catalog = ? AND langcode = ? AND partitionname IS NULL
                """.trimIndent(),
                        listOf(PushQueueManager.PushType.CATALOG.toString(), job.pushDeviceId, false.toInt(), job.catalogName, job.langCode)
                    )
                }

                // A SQL comparison with = NULL never matches, so null and non-null partition names
                // need separate queries using IS NULL and = ?.
                job.type == PushQueueManager.PushType.CATALOG && job.partitionName != null -> {
                    // If there is already a job for the same device, config, configgroup and language, don't add another job
                    conn.queryForExists(
                        """
                    SELECT 1 FROM ispushqueue
                    WHERE pushtype = ? AND pushdeviceid = ? AND active = ?
                    AND catalog = ? AND langcode = ? AND partitionname = ?
                """.trimIndent(),
                        listOf(
                            PushQueueManager.PushType.CATALOG.toString(),
                            job.pushDeviceId,
                            false.toInt(),
                            job.catalogName,
                            job.langCode,
                            job.partitionName
                        )
                    )
                }

                (job.type == PushQueueManager.PushType.TOPIC_REG || job.type == PushQueueManager.PushType.TOPIC_UNREG)
                        && job.partitionName == null -> {
                    // If there is already a job for the same device, config, configgroup and language, don't add another job
                    conn.queryForExists(
                        """
                    SELECT 1 FROM ispushqueue
                    WHERE pushtype = ? AND pushdeviceid = ? AND active = ? AND notifynum = ?
                    AND catalog = ? AND langcode = ? AND partitionname IS NULL
                """.trimIndent(),
                        listOf(job.type.toString(), job.pushDeviceId, false.toInt(), job.profileName, job.catalogName, job.langCode)
                    )
                }

                (job.type == PushQueueManager.PushType.TOPIC_REG || job.type == PushQueueManager.PushType.TOPIC_UNREG)
                        && job.partitionName != null -> {
                    // If there is already a job for the same device, config, configgroup and language, don't add another job
                    conn.queryForExists(
                        """
                    SELECT 1 FROM ispushqueue
                    WHERE pushtype = ? AND pushdeviceid = ? AND active = ? AND notifynum = ?
                    AND catalog = ? AND langcode = ? AND partitionname = ?
                """.trimIndent(),
                        listOf(
                            job.type.toString(),
                            job.pushDeviceId,
                            false.toInt(),
                            job.profileName,
                            job.catalogName,
                            job.langCode,
                            job.partitionName
                        )
                    )
                }

                else -> {
                    // For any other type, every inactive row with the same type and device counts
                    // as a duplicate, whatever its profile, catalog, language or partition. For
                    // example, a second job for device 42 with a different catalog is dropped
                    // while the first row is still unclaimed.
                    conn.queryForExists(
                        """
                    SELECT 1 FROM ispushqueue
                    WHERE pushtype = ? AND pushdeviceid = ? AND active = ? 
                """.trimIndent(),
                        listOf(job.type.toString(), job.pushDeviceId, false.toInt())
                    )
                }
            }

            // When a duplicate is found, nothing is written and the call returns without any
            // signal to the caller.
            if (!duplicateFound) {
                // errorcount, errormsg, host, node and threadname are not set here, so they take
                // the table's column defaults.
                val attributes = mutableMapOf<String, Any?>(
                    "active" to false,
                    "inerror" to false,
                    "pushdeviceid" to job.pushDeviceId,
                    "pushtype" to job.type.toString(),
                    "notifynum" to job.profileName,
                    "catalog" to job.catalogName,
                    "partitionname" to job.partitionName,
                    "langcode" to job.langCode
                )
                // On a Maximo database, pushqueueid comes from MaxSequence for
                // ISPUSHQUEUE.PUSHQUEUEID. Otherwise the column is left for the database to fill.
                if (dbAccessor.isMaximoDB()) { attributes.put("pushqueueid", MaxSequence.generateKey(conn, "ISPUSHQUEUE", "PUSHQUEUEID")) }
                conn.insert("ispushqueue", attributes)
                conn.commitIfApplicable()
            }
        }
    }

    /**
     * Marks all free jobs that are not in error as active, assigns them to the given processor and returns them.
     * Returns an empty list when no job could be claimed.
     */
    fun claimJobs(processorKey: ProcessorKey): List<PushQueueJob> {
        // First, free jobs that are still assigned to this processor
        freeActiveJobsFor(processorKey)

        // Claim inactive jobs that are not in error
        return dbAccessor.useConn { conn ->
            val numLocked = conn.executeUpdate(
                """UPDATE ispushqueue SET active = ?, host = ?, node = ?, threadname = ?
                |WHERE inerror = ? AND active = ?""".trimMargin(),
                listOf(true.toInt(), processorKey.host, processorKey.mxName, processorKey.threadName, false.toInt(), false.toInt())
            )

            // executeUpdate returns the number of rows changed, and zero skips the read entirely.
            // The UPDATE has no limit, so one processor takes every free, non-error row at once.
            if (numLocked > 0) {
                // The claim is committed before the rows are read back, so the rows are persisted
                // as held before any job is built from them.
                conn.commitIfApplicable()
                // freeActiveJobsFor has just released this processor's earlier rows, so this
                // SELECT finds the rows claimed by the UPDATE above. They are returned lowest id
                // first.
                conn.executeReadOnceQuery(
                    """SELECT * FROM ispushqueue
                |WHERE active = ? AND host = ? AND node = ? AND threadname = ?
                |ORDER BY pushqueueid""".trimMargin(), listOf(true.toInt(), processorKey.host, processorKey.mxName, processorKey.threadName)
                ) { rs ->
                    rs.map {
                        val queueId = rs.getLong("pushqueueid")
                        // getNullableLong keeps SQL NULL apart from 0 for these optional columns,
                        // unlike getLong for pushqueueid.
                        val pushDeviceId = rs.getNullableLong("pushdeviceid")
                        val notifyNum = rs.getString("notifynum")
                        val catalog = rs.getString("catalog")
                        val partitionName = rs.getString("partitionname")
                        val langCode = rs.getString("langcode")
                        // valueOf throws IllegalArgumentException for a stored pushtype that
                        // matches no PushType constant. By then the claim is already committed.
                        val type = PushQueueManager.PushType.valueOf(rs.getString("pushtype"))
                        // JDBC getInt returns 0 for SQL NULL, so a row without an errorcount reads
                        // as 0 errors.
                        val errorCount = rs.getInt("errorcount")
                        val trackingId = rs.getNullableLong("trackingId")
                        val triggerObject = rs.getString("triggerobject")
                        val triggerObjectId = rs.getNullableLong("triggerobjectid")

                        PushQueueJob(
                            queueId = queueId,
                            type = type,
                            pushDeviceId = pushDeviceId,
                            profileName = notifyNum,
                            catalogName = catalog,
                            partitionName = partitionName,
                            langCode = langCode,
                            errorCount = errorCount,
                            triggerObjectName = triggerObject,
                            triggerObjectId = triggerObjectId,
                            trackingId = trackingId
                        )
                    }
                }
            } else {
                listOf()
            }
        }
    }

    /**
     * Clears active on every row regardless of holder. host, node, threadname and the error
     * columns are left as they are.
     */
    fun freeActiveJobs() {
        dbAccessor.executeUpdate(
            "UPDATE ispushqueue SET active = ? WHERE active = ?",
            listOf(false.toInt(), true.toInt())
        )
    }

    /**
     * Releases only rows that are active and held by exactly this host, node and thread, and
     * clears their holder columns. claimJobs calls this first so that rows left over from an
     * earlier run of the same processor are picked up again by its UPDATE.
     */
    fun freeActiveJobsFor(processorKey: ProcessorKey) {
        dbAccessor.executeUpdate(
            """UPDATE ispushqueue
            |SET active = ?, host = ?, node = ?, threadname = ?
            |WHERE active = ? AND host = ? AND node = ? AND threadname = ?""".trimMargin(),
            listOf(false.toInt(), null, null, null, true.toInt(), processorKey.host, processorKey.mxName, processorKey.threadName)
        )
    }

    /**
     * Gives every errored row a fresh start with its count at 0, its message cleared and no
     * holder, so the next claimJobs picks it up again.
     */
    fun freeFailedJobs() {
        dbAccessor.executeUpdate(
            """UPDATE ispushqueue
            |SET inerror = ?, active = ?, errorcount = ?, errormsg = ?, host = ?, node = ?, threadname = ?
            |WHERE inerror = ?""".trimMargin(),
            listOf(false.toInt(), false.toInt(), 0, null, null, null, null, true.toInt())
        )
    }

    /**
     * Removes rows whatever their active or inerror state, including rows a processor is working
     * on. The :notifynum placeholder is resolved against notifyMbo by sqlFormat.
     */
    fun discardJobsFor(notifyMbo: MboRemote) {
        dbAccessor.executeUpdate(
            """DELETE FROM ispushqueue WHERE notifynum = :notifynum""".sqlFormat(notifyMbo)
        )
    }

    fun discardJobsForPushDevice(pushDeviceMbo: MboRemote) {
        dbAccessor.executeUpdate(
            """delete from ispushqueue where pushdeviceid = :pushdeviceid""".sqlFormat(pushDeviceMbo)
        )
    }

    /**
     * The threshold comes from informer.queue.maxerror, or 5 when the property or its integer
     * value is absent. For example, a job claimed with errorCount 4 is written with 5, and since 5
     * >= 5 it becomes inerror, so claimJobs skips it until it is freed or reset. With errorCount 2
     * it is written with 3 and returns to the free pool. host, node and threadname are not cleared
     * here.
     */
    fun reportError(job: PushQueueJob, errMsg: String) {
        val maxErrorCount = (PropUtil.getProp("informer.queue.maxerror")?.asInt() ?: 5)
        val newErrorCount = job.errorCount + 1
        dbAccessor.executeUpdate(
            """UPDATE ispushqueue
            |SET active = ?, errorcount = ?, errormsg = ?, inerror = ?
            |WHERE pushqueueid = ?""".trimMargin(),
            listOf(false.toInt(), newErrorCount, errMsg, (newErrorCount >= maxErrorCount).toInt(), job.queueId)
        )
    }

    /**
     * The row is deleted only while it is still active. If it was freed in the meantime, for
     * example by freeActiveJobs, it stays queued and will be processed again.
     */
    fun reportSuccess(job: PushQueueJob) {
        dbAccessor.executeUpdate(
            """DELETE FROM ispushqueue WHERE active = 1 AND pushqueueid = ?""".trimMargin(),
            listOf(job.queueId)
        )
    }

    /**
     * Rows freed by freeActiveJobs keep their holder columns but are not listed, because their
     * active flag is false. Rows with any null holder column are skipped.
     */
    fun allActiveJobHolders(): List<ProcessorKey> {
        return dbAccessor.useConn { conn ->
            conn.executeReadOnceQuery(
                """SELECT DISTINCT host, node, threadname
                    |FROM ispushqueue
                    |WHERE active = ? AND host IS NOT NULL AND node IS NOT NULL AND threadname IS NOT NULL""".trimMargin(),
                listOf(true.toInt())
            ) { rs ->
                rs.map {
                    ProcessorKey(rs.getString("host"), rs.getString("node"), rs.getString("threadname"))
                }
            }
        }
    }

    /**
     * An aggregate without GROUP BY always returns one row. SUM over an empty table is NULL, which
     * getInt reads as 0, so an empty queue yields 0, 0, 0 through the first branch.
     */
    fun totalCounts(): QueueState {
        return dbAccessor.useConn { conn ->
            conn.executeReadOnceQuery(
                """SELECT COUNT(*) num_total, SUM(active) num_active, SUM(inerror) num_error
                |FROM ispushqueue""".trimMargin()
            ) { rs ->
                if (rs.next()) QueueState(rs.getInt("num_total"), rs.getInt("num_active"), rs.getInt("num_error"))
                else QueueState(0, 0, 0)
            }
        }
    }

    /**
     * Runs on the caller's connection and passes the result set of errored rows, lowest id first,
     * to block.
     */
    fun queryJobsInError(con: Connection, block: (ResultSet) -> Unit) {
        con.executeQuery("""
                SELECT pushqueueid, errormsg, pushtype, notifynum, catalog, partitionname, pushdeviceid, host, node 
                FROM ispushqueue 
                WHERE inerror = 1
                ORDER BY pushqueueid asc
            """.trimIndent()) { rs -> block(rs) }
    }

    /**
     * Deletes the row whatever its state, on the caller's connection.
     */
    fun deleteJob(con: Connection, queueId: Long) {
        con.executeUpdate("DELETE FROM ispushqueue WHERE pushqueueid = ?", listOf(queueId))
    }

    /**
     * Applies the same reset as freeFailedJobs, but to a single row, whether or not that row is in
     * error.
     */
    fun resetJob(con: Connection, queueId: Long) {
        con.executeUpdate("""
        UPDATE ispushqueue
        SET inerror = 0, 
            active = 0, 
            errorcount = 0, 
            errormsg = null, 
            host = null, 
            node = null, 
            threadname = null
        WHERE pushqueueid = ?
    """.trimIndent(), listOf(queueId))
    }
}
