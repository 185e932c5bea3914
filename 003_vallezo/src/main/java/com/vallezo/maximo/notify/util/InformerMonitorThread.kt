/*
 * Runs as a low-priority recurring thread that mirrors this server's processor threads into the
 * isqueueprocessorstate table. On each run it takes the registered informer threads that implement
 * ProcessorMonitorable and groups them by category. For each category it deletes rows whose names
 * are no longer running, updates state and timestamp for running ones, and inserts a row when the
 * update matched none. Every query is scoped to the host and mxname from RuntimeInfo, so a server
 * instance only reads and writes its own rows. The sleep interval is read again from DaemonUtil at
 * start and at every pause.
 */
package com.vallezo.maximo.notify.util

import com.vallezo.maximo.notify.util.db.DbConnectionManager
import psdi.server.MXServer

class InformerMonitorThread(name: String) :
    InformerThreadIndefinite(
        name,
        DaemonUtil.getMonitorSleepTime(),
        false,
        true,
        NotifyConstants.INFORMER_LOGGER
    ) {

    val loggableName: String = "Informer Process Monitor Thread"

    init {
        priority = Thread.MIN_PRIORITY
    }

    override fun initTask() {
        // Taking the interval from DaemonUtil here and in onIntervalPause means a changed monitor
        // sleep time applies from the next cycle.
        setInterval(DaemonUtil.getMonitorSleepTime())
        if (logger.isDebugEnabled) logger.debug("Starting $loggableName")
    }

    override fun cleanUpTask() {
    }

    override fun onIntervalPause() {
        super.onIntervalPause()
        setInterval(DaemonUtil.getMonitorSleepTime())
        if (logger.isDebugEnabled) logger.debug("Pausing $loggableName")
    }

    private fun findThreads(predicate: (Thread) -> Boolean): Iterable<InformerThread> =
        InformerThreadGroup.getInformerThreadGroup().informerThreads.filter { predicate(it) }

    private fun allThreads(): Sequence<InformerThread> = findThreads { true }.asSequence()

    override fun runRecurringInformerTask() {
        val monitorableThreads = allThreads().filterIsInstance<ProcessorMonitorable>()
        // Each distinct category is synced once. For example, threads A and B in category X and C
        // in Y give two calls: X with [A, B] and Y with [C]. A category with no running threads is
        // absent, so its rows are not touched here.
        val categories = monitorableThreads.map { it.processorCategory }.toSet()
        for (category in categories) {
            updateProcessorListForCategory(category, monitorableThreads.filter { it.processorCategory == category }
                .map { ProcessorInfo(it.getName(), it.processorType, it.processorState.toString()) }.toList())
        }
        // Runs only after every category has been written to the table.
        for (t in monitorableThreads) {
            // Lets each thread log its own additional information
            t.logAdditionalInformation()
        }
    }

    private fun updateProcessorListForCategory(processorCategory: String, processorsRunning: Collection<ProcessorInfo>) {
        val qConn = DbConnectionManager.getInstance().queueConnection
        val runtimeInfo = RuntimeInfo.getRuntimeInfo()
        val query = """
                SELECT name
                FROM isqueueprocessorstate
                WHERE host = ?
                  AND mxname = ?
                  AND category = ?
                """.trimIndent()
        // Collects the processor names currently recorded for this host, mxname and category. The
        // list is empty when there are no rows.
        val processorNamesInTable = qConn.useConn { conn ->
            conn.prepareStatement(query).use { prepStmt ->
                prepStmt.setString(1, runtimeInfo.host)
                prepStmt.setString(2, runtimeInfo.mxName)
                prepStmt.setString(3, processorCategory)
                prepStmt.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(rs.getString(1))
                        }
                    }
                }
            }
        }

        // Remove rows of processors that are no longer running...
        val processorNames = processorsRunning.map { it.name }
        // List subtraction removes every occurrence of each running name. Table names [p1, p2, p3]
        // minus running [p1, p3] leaves p2, which is deleted.
        for (defunctProcessorName in (processorNamesInTable - processorNames)) {
            qConn.executeUpdate(
                """
            DELETE FROM isqueueprocessorstate
            WHERE host = ? AND mxname = ? AND name = ?""".trimIndent(),
                listOf(runtimeInfo.host, runtimeInfo.mxName, defunctProcessorName)
            )
        }
        // Update the state of running processor threads...
        for (runningProcessor in processorsRunning) {
            // Update comes first. The insert branch below runs only when no row matched, which
            // keeps one row per name for this host and mxname.
            val updateRowsAffected = qConn.executeUpdate(
                """
            UPDATE isqueueprocessorstate
            SET state = ?, lastupdated = ?
            WHERE host = ? AND mxname = ? AND name = ?""".trimIndent(),
                listOf(
                    runningProcessor.state,
                    MXServer.getMXServer().date,
                    runtimeInfo.host,
                    runtimeInfo.mxName,
                    runningProcessor.name
                )
            )
            if (updateRowsAffected < 1) {
                // On a Maximo database the new row is added and saved through an MBO set opened
                // with the system user. use closes the set after save. Other databases get a plain
                // SQL INSERT with the same columns.
                if (qConn.isMaximoDB()) {
                    // save with MBOs
                    val mboName = "ISQUEUEPROCESSORSTATE"
                    val userInfo = MXServer.getMXServer().getSystemUserInfo()
                    val mboSet = MXServer.getMXServer().getMboSet(mboName, MboInterface.obtain(userInfo).userInfo);
                    mboSet.use {
                        val mbo = mboSet.add()
                        mbo.setValue("HOST", runtimeInfo.host)
                        mbo.setValue("MXNAME", runtimeInfo.mxName)
                        mbo.setValue("NAME", runningProcessor.name)
                        mbo.setValue("CATEGORY", processorCategory)
                        mbo.setValue("TYPE", runningProcessor.processorType)
                        mbo.setValue("STATE", runningProcessor.state)
                        mbo.setValue("LASTUPDATED", MXServer.getMXServer().date)
                        mboSet.save()
                    }
                } else qConn.executeUpdate(
                    """
            INSERT INTO isqueueprocessorstate (host, mxname, name, category, type, state, lastupdated)
            VALUES (?, ?, ?, ?, ?, ?, ?)""".trimIndent(),
                    listOf(
                        runtimeInfo.host,
                        runtimeInfo.mxName,
                        runningProcessor.name,
                        processorCategory,
                        runningProcessor.processorType,
                        runningProcessor.state,
                        MXServer.getMXServer().date,
                    )
                )
            }
        }
    }
}
