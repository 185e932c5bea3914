/*
 * Manages the iscatalogjobqueue table as a job queue, with every query run on a connection from
 * DbConnectionManager's queue connection. Jobs are inserted through Adapter and addJobs and enter
 * at STATUS_AVAILABLE. claimJobs stamps a batch with a ProcessorKey (host, mxName, threadName) at
 * status 1 and reads them back. They then move to status 2, back to 0 through reportError or the
 * free and reset methods, or to status 3 once errors reach a limit. totalCounts, getStatusOfInit,
 * allActiveJobHolders and queryJobsInError read the table's state without changing it. Writes that
 * open their own connection call commitIfApplicable before it is released, while methods that take
 * a Connection leave committing to the caller.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.ProcessorKey
import com.vallezo.maximo.notify.queue.db.JobDispatcherDB
import com.vallezo.maximo.notify.queue.db.JobInitFinalize
import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.util.StatementCloseableWrapper
import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.db.DbConnectionAccessor
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.executeUpdate
import com.vallezo.maximo.notify.util.getNullableLong
import java.rmi.RemoteException
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types
import kotlin.io.use

/**
 * Stateless singleton: every method fetches a connection on demand, so calls hold no shared state
 * beyond the table itself.
 */
object CatalogJobRepo {
    /**
     * Custom getter, so DbConnectionManager.getInstance() is looked up on every access rather than
     * once; each useConn call below therefore goes through whatever accessor is current at that
     * moment.
     */
    val dbAccessor: DbConnectionAccessor
        get() = DbConnectionManager.getInstance().queueConnection

    /**
     * Runs two independent queries on two separate connections, so the date and the counts are not
     * read in one snapshot and can disagree if rows change in between.
     */
    fun totalCounts(
        ): QueueState {
        // MAX over an empty table still yields one row holding NULL, so getTimestamp returns null
        // and lastDateAdded is null rather than the else branch being taken.
        val lastDateAdded = dbAccessor.useConn {
            val sqlStr = "SELECT MAX(dateadded) FROM iscatalogjobqueue"
            it.createStatement().let { stmt ->
                StatementCloseableWrapper(stmt).use {
                    stmt.executeQuery(sqlStr).use { rs ->
                        if (rs.next()) {
                            rs.getTimestamp(1)
                        } else {
                            null
                        }
                    }
                }
            }
        }

        // Zero defaults stand if the aggregate query returns no row, though an aggregate without
        // GROUP BY returns exactly one.
        var totalCount = 0
        var activeCount = 0
        var errorCount = 0
        var preloadCount = 0
        var reconcileCount = 0
        var initCount = 0

        dbAccessor.useConn {
            // jobstatus > 0 also counts status 3, so errored jobs are included in the active
            // count. Job types follow Adapter: 1 init, 3 preload, 4 reconcile. coalesce turns the
            // NULL sums of an empty table into 0.
            val sqlStr = """
            SELECT 
            coalesce(sum(case when jobstatus > 0 then 1 else 0 end), 0) as activey,
            coalesce(sum(case when jobstatus = 3 then 1 else 0 end), 0) as errord,
            coalesce(sum(case when jobtype = 1 then 1 else 0 end), 0) as initcnt,
            coalesce(sum(case when jobtype = 3 then 1 else 0 end), 0) as preloadcnt,
            coalesce(sum(case when jobtype = 4 then 1 else 0 end), 0) as reconcilecnt,
            count(1) as total
            FROM iscatalogjobqueue
        """.trimIndent()


            // The while loop runs once for the single aggregate row; any further rows would
            // overwrite the earlier values.
            it.createStatement().let { stmt ->
                StatementCloseableWrapper(stmt).use {
                    stmt.executeQuery(sqlStr).use { rs ->
                        while (rs.next()) {
                            totalCount = rs.getInt("total")
                            activeCount = rs.getInt("activey")
                            errorCount = rs.getInt("errord")
                            initCount = rs.getInt("initcnt")
                            preloadCount = rs.getInt("preloadcnt")
                            reconcileCount = rs.getInt("reconcilecnt")
                        }
                    }
                }
            }
        }
        // Arguments are positional, so their order (preload before reconcile before init) must
        // match QueueState's constructor parameters.
        return QueueState(
            totalCount,
            activeCount,
            errorCount,
            preloadCount,
            reconcileCount,
            initCount,
            lastDateAdded
        )
    }
    /**
     * Reads the init's children in one grouped query; the result feeds InitJobStatus.hasErrors and
     * inProgress. Both placeholders take the same id.
     */
    @Throws(RemoteException::class, SQLException::class)
    fun getStatusOfInit(initJobId: Long): InitJobStatus {
        // Counts cover the init row itself (its own id) plus every job whose parent points to
        // it, grouped per (jobtype, jobstatus). The list is empty once none remain.
        return InitJobStatus(initJobId, dbAccessor.useConn {
            it.prepareStatement("""
                SELECT jobtype, jobstatus, count(1) as cnt
                FROM iscatalogjobqueue
                WHERE parent = ? or iscatalogjobqueueid = ?
                group by jobtype, jobstatus
            """.trimIndent()).let { ps ->
                StatementCloseableWrapper(ps).use {
                    ps.setLong(1, initJobId)
                    ps.setLong(2, initJobId)
                    ps.executeQuery().use { rs ->
                        generateSequence {
                            if (rs.next()) {
                                TypeStatusCount(rs.getInt("jobtype"), rs.getInt("jobstatus"),  rs.getInt("cnt"))
                            } else {
                                null
                            }
                        }.toList()
                    }
                }
            }
        })
    }

    /**
     * Holds the grouped counts for one init tree. Both flags are recomputed from counts on each
     * access.
     */
    data class InitJobStatus(
        val initJobId: Long,
        val counts: List<TypeStatusCount>,
    ) {
        /**
         * True when any group is in status 3, whatever its job type. Rows from the GROUP BY always
         * have a count of at least 1, so count > 0 holds for every one of them.
         */
        val hasErrors get() = counts.any { it.jobStatus == 3 && it.count > 0 }
        /**
         * Counts every job type except 1 and 2 in any status, including status 3. Example: groups
         * (1,0,1) and (3,3,2) give true because the type 3 group is present; groups (1,0,1) and
         * (2,0,1) give false.
         */
        val inProgress get() = counts.any { it.jobType != 1 && it.jobType != 2 && it.count > 0 }
    }

    data class TypeStatusCount(val jobType: Int, val jobStatus: Int, val count: Int)

    /**
     * Requeues every status 3 job with a clean error count. hostname, mxname and threadname are
     * left as they were.
     */
    @Throws(RemoteException::class, SQLException::class)
    fun freeFailedJobs() {
        dbAccessor.useConn { con ->
            con.prepareStatement("""
            update iscatalogjobqueue
            set jobstatus = 0, errorcount = 0, errormsg = NULL
            where jobstatus = 3
        """.trimIndent())
                .use { stmt ->
                    stmt.executeUpdate()
                }
            con.commitIfApplicable()
        }
    }
    /**
     * Returns every status 1 or 2 job, from any holder, to status 0. Holder columns are kept,
     * unlike freeJobsFor.
     */
    @Throws(RemoteException::class, SQLException::class)
    fun freeActiveJobs() {
        dbAccessor.useConn { con ->
            con.prepareStatement("""
            update iscatalogjobqueue
            set jobstatus = 0, errorcount = 0, errormsg = NULL
            where jobstatus = 1 or jobstatus = 2
        """.trimIndent())
                .use { stmt ->
                    stmt.executeUpdate()
                }
            con.commitIfApplicable()
        }
    }
    /**
     * Releases only rows held by this exact key and clears the holder columns. Under SQL
     * comparison rules a null key part matches no row, so nothing is freed for it.
     */
    fun freeJobsFor(processorKey: ProcessorKey) {
        dbAccessor.useConn { con ->
            con.prepareStatement("""
                update iscatalogjobqueue
                set jobstatus = 0, errorcount = 0, errormsg = NULL, hostname = NULL, mxname = NULL, threadname = NULL
                where (jobstatus = 1 or jobstatus = 2) and hostname =  ? and mxname =  ? and threadname =  ?
            """.trimIndent())
                .use { ps ->
                    ps.setString(1, processorKey.host)
                    ps.setString(2, processorKey.mxName)
                    ps.setString(3, processorKey.threadName)
                    ps.executeUpdate()
                }
            con.commitIfApplicable()
        }
    }
    /**
     * Delegates to DiscardJobsForCatalog, run inside one connection from useConn.
     */
    @Throws(RemoteException::class, SQLException::class)
    fun discardJobsForCatalog(catalogId: Long) {
        dbAccessor.useConn(DiscardJobsForCatalog(catalogId))
    }
    /**
     * Returns whatever Int the DiscardJobsForOlderRevisions action yields from its useConn call.
     */
    @Throws(RemoteException::class, SQLException::class)
    fun discardJobsForOlderRevisions(catalogId: Long, revision: Long): Int {
        return dbAccessor.useConn(DiscardJobsForOlderRevisions(catalogId, revision))
    }

    /**
     * Removes, rather than requeues, the status 2 rows held by this key.
     */
    fun deleteActiveJobsForProcessor(key: ProcessorKey) {
        dbAccessor.useConn(DeleteActiveJobsForProcessor(key))
    }
    /**
     * Queued and claimed rows of the job's signature, its own row included, move to status 2 with
     * this key stamped. Returns the number of rows updated.
     */
    fun activateJobsForSignature(key:ProcessorKey, job: CatalogQueueJob): Int {
        return dbAccessor.useConn(ActivateJobsForSignatureAction(key, job))
    }
    /**
     * Claims up to batchSize status 0 rows of processorType for the key in one statement per
     * dialect, then reads back the claimed rows. numClaimed is the update count each branch
     * returns.
     */
    fun claimJobs(key: ProcessorKey, processorType: Int, batchSize: Int, orderColumns: List<String>): List<CatalogQueueJob> {
        // Each column gets ASC. Example: ["priority", "iscatalogjobqueueid"] becomes "priority
        // ASC, iscatalogjobqueueid ASC", ["priority"] becomes "priority ASC", and an empty list
        // gives null, which drops ORDER BY from every query.
        val orderByClause = if(orderColumns.isNotEmpty()) orderColumns.joinToString(" ASC, ", postfix=" ASC") else null


        val numClaimed = when(dbAccessor.dbServerType){
            DbServerType.POSTGRESQL, DbServerType.SQLITE -> {
                // Column names and batchSize are spliced into the text; only the key parts and
                // processorType are bound.
                val lockRecordSql = """
                        UPDATE iscatalogjobqueue
                        SET jobstatus = 1, hostname = ?, mxname = ?, threadname = ?
                        WHERE iscatalogjobqueueid IN (
                            SELECT iscatalogjobqueueid
                            FROM iscatalogjobqueue
                            WHERE proctype = ? AND jobstatus = 0
                            ${orderByClause?.let { " ORDER BY $it" } ?: ""}
                            LIMIT ${batchSize}
                        )
                        """.trimIndent()
                // The list order follows the placeholders: three key parts in SET, then proctype
                // in the subquery.
                dbAccessor.executeUpdate(lockRecordSql, listOf(key.host, key.mxName, key.threadName, processorType))
            }
            DbServerType.MYSQL -> {
                dbAccessor.useConn { con ->
                    // Step 1: lock the IDs of the jobs to claim with FOR UPDATE
                    val lockSql = """
                            SELECT iscatalogjobqueueid
                            FROM iscatalogjobqueue
                            WHERE proctype = ? AND jobstatus = 0
                            ${orderByClause?.let { "ORDER BY $it" } ?: ""}
                            LIMIT ? FOR UPDATE
                    """.trimIndent()
                    // The FOR UPDATE row locks last until commit, which is why select, update and
                    // commit share one useConn connection.
                    val ids = con.prepareStatement(lockSql).use { ps ->
                        ps.setInt(1, processorType)
                        ps.setInt(2, batchSize)
                        ps.executeQuery().use { rs -> generateSequence {
                            if (rs.next()) rs.getLong(1) else null
                        }.toList() }
                    }
                    // No rows means no update is issued and 0 counts as claimed. The ids are Longs
                    // read from the table, joined into the IN list, for example "7,9,12".
                    if (ids.isEmpty()) 0 else {
                        // Step 2: Update the jobs with the IDs
                        val updateSql = """
                            UPDATE iscatalogjobqueue
                            SET jobstatus = 1, hostname = ?, mxname = ?, threadname = ?
                            WHERE iscatalogjobqueueid IN (${ids.joinToString(",")})
                        """.trimIndent()
                        // The value of this use block is executeUpdate's count; also runs the
                        // commit and still yields that count as numClaimed.
                        con.prepareStatement(updateSql).use { ps ->
                            ps.setString(1, key.host)
                            ps.setString(2, key.mxName)
                            ps.setString(3, key.threadName)
                            ps.executeUpdate()
                        }.also { con.commitIfApplicable() }
                    }
                }

            }
            // Updates the fullselect directly, so the row limit and order apply to the rows
            // changed. Here proctype comes first in the parameters because its placeholder
            // precedes SET.
            DbServerType.DB2 ->{
                val sql = """
                        UPDATE (
                            SELECT jobstatus, hostname, mxname, threadname
                            FROM iscatalogjobqueue
                            WHERE proctype = ? AND jobstatus = 0
                            ${orderByClause?.let { " ORDER BY $it" } ?: ""}
                            FETCH FIRST ${batchSize} ROWS ONLY
                        )
                        SET jobstatus = 1, hostname = ?, mxname = ?, threadname = ?
                        """.trimIndent()
                dbAccessor.executeUpdate(sql, listOf(processorType, key.host, key.mxName, key.threadName))
            }
            // TOP(?) is the first placeholder, so batchSize leads the parameter list, followed by
            // proctype and then the SET values.
            DbServerType.MSSQL -> {
                val sql = """
                        WITH crq AS (
                            SELECT TOP(?) * FROM iscatalogjobqueue
                            WHERE proctype = ? AND jobstatus = 0
                            ${orderByClause?.let { " ORDER BY $it" } ?: ""}
                        )
                        UPDATE crq SET jobstatus = 1, hostname = ?, mxname = ?, threadname = ?
                        """.trimIndent()
                // Because the update goes through the CTE, only the TOP rows it selected are
                // changed.
                dbAccessor.executeUpdate(sql, listOf(batchSize, processorType, key.host, key.mxName, key.threadName))
            }

            DbServerType.ORACLE -> {
                // Use FETCH FIRST for top-N
                val sql = """
                    UPDATE iscatalogjobqueue
                    SET jobstatus = 1, hostname = ?, mxname = ?, threadname = ?
                    WHERE iscatalogjobqueueid IN (
                            SELECT iscatalogjobqueueid
                            FROM iscatalogjobqueue
                            WHERE proctype = ? AND jobstatus = 0
                            ${orderByClause?.let { " ORDER BY $it" } ?: ""}
                            FETCH FIRST ? ROWS ONLY
                        )
                    """.trimIndent()
                // batchSize binds the FETCH FIRST placeholder, so it is the last of the five
                // parameters.
                dbAccessor.executeUpdate(sql, listOf(key.host, key.mxName, key.threadName, processorType, batchSize))
            }

            else -> {
                // Other database types are not supported
                throw UnsupportedOperationException("Unsupported database type: ${dbAccessor.dbServerType}")
            }
        }


        // Fetch the locked jobs if we claimed any
        return if (numClaimed > 0) {
               // Selects every status 1 row stamped with this key. This includes rows the key
               // claimed earlier and has not yet advanced, not only this batch.
               val fetchSql = """
                       SELECT *
                       FROM iscatalogjobqueue
                       WHERE jobstatus = 1 AND hostname = ? AND mxname = ? AND threadname = ?
                   """.trimIndent()
               // The read-back runs on a fresh connection, so it sees the claim only if the branch
               // above has made it visible there.
               dbAccessor.useConn { con ->
                   con.prepareStatement(fetchSql).let { ps ->
                       StatementCloseableWrapper(ps).use {
                           ps.setString(1, key.host); ps.setString(2, key.mxName); ps.setString(3, key.threadName)
                           ps.executeQuery().use { rs ->
                               generateSequence {
                                   if (rs.next()) {
                                       rs.toCatalogQueueJob()
                                   } else {
                                       null
                                   }
                               }.toList()
                           }
                       }
                   }
               }

        }else emptyList()
    }
    /**
     * Counts this failure and picks the next status from the configured limit; the write itself is
     * done by ReportErrorAction.
     */
    fun reportError(job: CatalogQueueJob, errMsg: String) {
        // A missing property, or one that asInt turns into null, falls back to 5.
        val maxErrorCount = PropUtil.getProp("informer.queue.maxerror")?.asInt() ?: 5
        val newErrorCount = job.errorCount + 1
        // With the limit 5: errorCount 3 becomes 4, which is below 5, so status 0 requeues the
        // job; errorCount 4 becomes 5, which is not below 5, so status 3 parks it.
        val newStatus = if (newErrorCount < maxErrorCount) 0 else 3
        dbAccessor.useConn(ReportErrorAction(newStatus, newErrorCount, errMsg, job))
    }
    /**
     * Overwrites status and error count for one row by id, whatever its current status. This
     * writes lasterrormsg, not the errormsg column that the free methods clear.
     */
    @Throws(RemoteException::class, SQLException::class)
    fun updateStatusDirectly(jobId: Long, jobStatus: Int, errorCount: Int, errMsg: String?) {
            dbAccessor.useConn { con ->
            con.prepareStatement("""
                    UPDATE iscatalogjobqueue
                    SET jobstatus = ?, errorcount = ?, lasterrormsg = ?
                    WHERE iscatalogjobqueueid = ?
                """.trimIndent(),
            ).use { ps ->
                ps.setInt(1, jobStatus)
                ps.setInt(2, errorCount)
                // A null message is bound as a typed VARCHAR NULL and so clears the stored text.
                if (errMsg == null) {
                    ps.setNull(3, Types.VARCHAR)
                } else {
                    ps.setString(3, errMsg)
                }

                ps.setLong(4, jobId)
                ps.executeUpdate()
            }
            con.commitIfApplicable()
        }
    }

    /**
     * Init (type 1) rows of older revisions and the jobs they started are removed. The current
     * revision stays.
     */
    @Throws(RemoteException::class, SQLException::class)
    fun cancelPreviousInits(
        catalogid: Long,
        revision: Long,
        ) {
            // Runs CancelPreviousInitsAction inside one useConn call.
            dbAccessor.useConn(CancelPreviousInitsAction(catalogid, revision))
    }

    /**
     * Maps each job spec type to a CatalogQueueJob with its fixed job type code and passes the
     * jobType to addJobs as well. Codes: 0 evaluation, 1 init, 2 init finalization, 3 preload, 4
     * reconcile, 5 partial reconcile, 6 sqlite generation.
     */
    object Adapter {
        @JvmOverloads
        fun addEvals(
            jobs: Collection<JobEval.JobSpecEval>,
            processorType: Int,
            evalPriority: Int,
            parent: Long? = null,
            ) {
            // Evaluation jobs are type 0. A null parent is stored as NULL.
            addJobs(
                jobs.map {
                    CatalogQueueJob(
                        jobId = 0,
                        jobType = 0,
                        catalogid = it.catalogId,
                        revision = it.revision,
                        parent = parent,
                        recordid = it.recordid,
                        langCode = it.langCode,
                    )
                },
                0,
                processorType,
                evalPriority
            )
        }
        fun addInits(
            jobs: Collection<JobInit.JobSpecInit>,
            processorType: Int,
            evalPriority: Int,
            ) {
            addJobs(
                jobs.map {
                    // Init rows get no parent; the id of their own row is what child jobs point at
                    // and what getStatusOfInit matches.
                    CatalogQueueJob(
                        jobId = 0,
                        jobType = 1,
                        catalogid = it.catalogId,
                        revision = it.revision,
                    )
                },
                1,
                processorType,
                evalPriority
            )
        }
        @JvmOverloads
        fun addPreloads(
            jobs: Collection<JobPreload.JobSpecPreload>,
            processorType: Int,
            evalPriority: Int,
            parent: Long? = null,
            ) {
            addJobs(
                jobs.map {
                    // The spec's extraParams are stored in the whereclause column.
                    CatalogQueueJob(
                        jobId = 0,
                        jobType = 3,
                        catalogid = it.catalogId,
                        revision = it.revision,
                        parent = parent,
                        whereClause = it.extraParams
                    )
                },
                3,
                processorType,
                evalPriority
            )
        }
        fun addReconciliations(
            jobs: Collection<JobReconcile.JobSpecReconcile>,
            processorType: Int,
            evalPriority: Int,
            ) {
            addJobs(
                jobs.map {
                    CatalogQueueJob(
                        jobId = 0,
                        jobType = 4,
                        catalogid = it.catalogId,
                        revision = it.revision,
                    )
                },
                4,
                processorType,
                evalPriority
            )
        }
        fun addPartialReconciliations(
            jobs: Collection<JobPartialReconcile.JobSpecPartialReconcile>,
            processorType: Int,
            evalPriority: Int,
            ) {
            addJobs(
                jobs.map {
                    // completeRelatedSetWhere is stored in whereclause; the partial reconcile job
                    // has no parent.
                    CatalogQueueJob(
                        jobId = 0,
                        jobType = 5,
                        catalogid = it.catalogId,
                        revision = it.revision,
                        whereClause = it.completeRelatedSetWhere,
                    )
                },
                5,
                processorType,
                evalPriority
            )
        }

        fun addInitFinalizations(
            jobs: Collection<JobInitFinalize.JobSpecInitFinalize>,
            processorType: Int,
            evalPriority: Int,
        ) {
            addJobs(
                jobs.map {
                    // parent is the init root id, so getStatusOfInit counts these rows as children
                    // of that init.
                    CatalogQueueJob(
                        jobId = 0,
                        jobType = 2,
                        catalogid = it.catalogId,
                        revision = it.revision,
                        parent = it.initRootId,
                    )
                },
                2,
                processorType,
                evalPriority
            )
        }

        fun addSqliteGeneration(
            jobs: Collection<JobSqliteGeneration.JobSpecSqliteGeneration>,
            processorType: Int,
            evalPriority: Int,
        ) {

            // Each spec runs its own existence check and insert, so every job opens separate
            // connections, and a duplicate in the same collection is skipped once the first is
            // inserted unless forced. profileId goes into catalogid and revision is fixed at 0,
            // which jobExists also matches on.
            jobs.forEach {job ->
                val jobToAdd = CatalogQueueJob(
                    jobId = 0,
                    jobType = 6,
                    catalogid = job.profileId,
                    revision = 0,
                    langCode = job.langCode,
                )
                // An existing job is only queued again when forced
                if(!jobExists(jobToAdd) || job.force) {
                    addJobs(
                        listOf(jobToAdd),
                        6,
                        processorType,
                        evalPriority
                    )
                }

            }

        }
    }

    /**
     * Matches on jobtype, catalogid, revision and langcode, in any status.
     */
    fun jobExists(job: CatalogQueueJob): Boolean {
        return dbAccessor.useConn(JobExistsQuery(job))
    }
    /**
     * An empty list returns before a connection is opened. Rows are inserted with one
     * executeUpdate each. The jobType argument, not job.jobType, is what gets written, and
     * evalPriority fills priority for every row.
     */
    fun addJobs(jobs: List<CatalogQueueJob>, jobType: Int, processorType: Int, evalPriority: Int) {
        // The return leaves addJobs itself, not just the lambda, so no connection is requested.
        jobs.ifEmpty { return }
        val sqlStr = """
            INSERT INTO iscatalogjobqueue(jobtype, proctype, jobstatus, errorcount, catalogid, revision, parent, recordid, langcode, whereclause, priority)
            VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()
        dbAccessor.useConn { con ->
            con.prepareStatement(sqlStr).let { ps ->
                StatementCloseableWrapper(ps).use {
                    // One prepared statement is reused for all rows. Every parameter is set on
                    // each pass, including the explicit setNull calls, because JDBC keeps a
                    // parameter's value between executions and a previous row's value would
                    // otherwise be written.
                    jobs.forEach { job ->
                        ps.setInt(1, jobType) // jobtype
                        ps.setInt(2, processorType) // proctype
                        ps.setInt(3, JobDispatcherDB.STATUS_AVAILABLE) // jobstatus
                        ps.setInt(4, job.errorCount) // errorcount
                        ps.setLong(5, job.catalogid) // catalogid
                        ps.setLong(6, job.revision) // revision
                        if(job.parent != null) {
                            ps.setLong(7, job.parent) // parent
                        }else{
                            ps.setNull(7, Types.BIGINT);
                        }
                        if(job.recordid != null) {
                            ps.setLong(8, job.recordid) // recordid
                        }else{
                            ps.setNull(8, Types.BIGINT)
                        }
                        if (job.langCode != null) {
                            ps.setString(9, job.langCode) // langcode
                        } else {
                            ps.setNull(9, Types.VARCHAR)
                        }
                        if (job.whereClause != null) {
                            ps.setString(10, job.whereClause) // whereclause
                        } else {
                            ps.setNull(10, Types.VARCHAR)
                        }
                        ps.setInt(11, evalPriority)
                        ps.executeUpdate()
                    }
                }
            }
            // One commit after the loop, so when commitIfApplicable commits, all rows of the batch
            // are committed together.
            con.commitIfApplicable()

        }
    }

    /**
     * Lists each distinct holder of status 1 or 2 rows; a row with null holder columns yields a
     * ProcessorKey with null parts.
     */
    @Throws(RemoteException::class, SQLException::class)
    fun allActiveJobHolders(): List<ProcessorKey> {
        return dbAccessor.useConn { con ->
            con.prepareStatement("""
                    select distinct hostname, mxname, threadname
                    from iscatalogjobqueue
                    where jobstatus = 1 or jobstatus = 2
                """.trimIndent()).use { ps ->
                ps.executeQuery().use { rs ->
                    generateSequence {
                        if (rs.next()) {
                            ProcessorKey(rs.getString("hostname"), rs.getString("mxname"), rs.getString("threadname"))
                        } else {
                            null
                        }
                    }.toList()
                }
            }
        }
    }

    /**
     * Uses the caller's connection. The ResultSet passed to block is closed with the statement
     * when the wrapper closes, so block must read it fully before returning. Rows are in ascending
     * id order.
     */
    fun queryJobsInError(con: Connection, block: (rs: ResultSet) -> Unit) {
        val sqlStr = """
                SELECT iscatalogjobqueueid, lasterrormsg, jobtype, proctype, catalogid, objectname, revision, hostname, mxname, langcode
                FROM iscatalogjobqueue 
                WHERE jobstatus = 3
                ORDER BY iscatalogjobqueueid asc
            """.trimIndent()
        val stmt = con.createStatement()
        StatementCloseableWrapper(stmt).use{
            block(stmt.executeQuery(sqlStr))
        }
    }
    /**
     * Runs on the caller's connection and does not commit; the caller controls the transaction.
     */
    fun deleteJob(con: Connection, queueId: Long) {
        con.executeUpdate("""
            delete from iscatalogjobqueue 
            where iscatalogjobqueueid = ?
        """.trimIndent(), listOf(queueId))
    }
    /**
     * Makes one row available again and clears its holder and error count on the caller's
     * connection without committing. The error message column is left untouched.
     */
    fun resetJob(con: Connection, queueId: Long) {
        con.executeUpdate("""
                UPDATE iscatalogjobqueue
                SET jobstatus = 0, 
                    errorcount = 0, 
                    hostname = NULL, 
                    mxname = NULL, 
                    threadname = NULL
                WHERE iscatalogjobqueueid = ?
            """.trimIndent(), listOf(queueId))
    }

    /**
     * Exposes the Adapter singleton as a property; it is the same object, not a copy.
     */
    val adapter = Adapter


    const val PROCESSOR_TYPE_RECORD = "Record"

    const val PROCESSOR_TYPE_AGGREGATE = "Aggregate"
    private val lockAuxiliarySqlStr = """
        UPDATE lockauxiliary SET locktype = 'catalog' WHERE locktype = 'catalog'
    """.trimIndent()
    const val QUEUE_LOCK_NAME = "CATALOG.Q"
    const val PROCESSOR_CATEGORY_CATALOGQ = "CATALOG.Q"

    /**
     * Reads a row back through the columns addJobs writes.
     */
    private fun ResultSet.toCatalogQueueJob() = CatalogQueueJob(
        jobId = getLong("iscatalogjobqueueid"),
        jobType = getInt("jobtype"),
        errorCount = getInt("errorcount"),
        catalogid = getLong("catalogid"),
        revision = getLong("revision"),
        parent = getNullableLong("parent"),
        recordid = getNullableLong("recordid"),
        langCode = getString("langcode"),
        whereClause = getString("whereclause")
    )
}
