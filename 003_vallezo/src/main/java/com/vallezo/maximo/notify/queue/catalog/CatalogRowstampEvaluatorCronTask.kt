package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.Catalog
import com.vallezo.maximo.notify.queue.db.JobFactory
import com.vallezo.maximo.notify.util.CachedCatalog
import com.vallezo.maximo.notify.util.ImmutableLongSet
import com.vallezo.maximo.notify.util.NotifyUtil
import com.vallezo.maximo.notify.util.TimeReporter
import com.vallezo.maximo.notify.util.collectUniqueLongs
import com.vallezo.maximo.notify.util.executeQuery
import com.vallezo.maximo.notify.util.map
import com.vallezo.maximo.notify.util.sqlFormat
import com.vallezo.maximo.notify.util.uniqueColumnName
import com.vallezo.maximo.notify.util.db.DbConnectionAccessor
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.util.debugLazy
import com.vallezo.maximo.util.infoLazy

import java.sql.Connection

import psdi.mbo.MboSetInfo
import psdi.security.UserInfo
import psdi.server.MXServer
import psdi.server.SimpleCronTask
import psdi.util.logging.MXLogger

/**
 * Scans the rowstamps of the tables watched by the monitored catalogs and evaluates
 * the changed records of each catalog.
 */
class CatalogRowstampEvaluatorCronTask : SimpleCronTask() {
    private val logger: MXLogger = cronTaskLogger

    data class OperationContext(
        val logger: MXLogger,
        val userInfo: UserInfo,
        val timer: TimeReporter
    ) {
        /**
         * These values are resolved once, when the context is constructed, i.e. once per run.
         */
        val supportedLanguages: Collection<String> = NotifyUtil.getLangCodes()
        val jobFactory: JobFactory = JobConfig.getInstance().jobFactoryInstance
        val jobDispatcher: JobDispatcher = JobConfig.getInstance().jobDispatcherInstance
        /**
         * Every evaluation in this run carries the SCHEDULED flag.
         */
        val evalContext: EvalContext = EvalContext(userInfo).setFlag(EvalFlags.SCHEDULED)
        val maximoConnection: DbConnectionAccessor = DbConnectionManager.getInstance().maximoConnection
    }

    data class CatalogEvaluation(
        val catInfo: CachedCatalog,
        val relationships: List<Relationship>
    ) {
        var fullReconciliationNeeded: Boolean = false
        /**
         * Starts empty, so a catalog with no collected records reports 0 and gets no job.
         */
        var recordsToEval: ImmutableLongSet = ImmutableLongSet.Builder().build()
    }
    data class Relationship(
        val originMbo: String,
        val destMbo: String,
        val relationshipName: String?,
        val anonClause: String?,
        val originMboSetInfo: MboSetInfo
    ) {
        // Resolved when read: the catalog's own entry has neither a relationship nor a clause.
        val clause get() = relationshipName?.let { originMboSetInfo.getRelationInfo(it).sqlExpr } ?: requireNotNull(anonClause)
    }

    /**
     * Used both as the log label and as the sort key for the report.
     */
    val CachedCatalog.displayIdentifier: String
        get() = "$notifyNum:$catalogName"

    override fun cronAction() {
        val timer = TimeReporter(this::class.java.simpleName)
        val ctx = OperationContext(logger, runasUserInfo, timer)
        val initTimer = ctx.timer.timer("Initialization", "Collect catalog info")
        initTimer.start()
        val maximoDD = MXServer.getMXServer().maximoDD
        val catalogs = collectCatalogInfo(ctx)
        // Returning here saves no stamps at all.
        if (catalogs.none()) {
            ctx.logger.debugLazy { "There is not any catalog with ${Catalog.Strategy.MONITORING} strategy." }
            initTimer.finish()
            return
        }
        // Primary tables and relationship origins are merged into one sorted set, so each table is
        // scanned once and in a stable order.
        val mbosToScan = catalogs
            .flatMap { cat -> buildList {
                add(cat.catInfo.objectName)
                cat.relationships.forEach { add(it.originMbo) }
            }}
            .toCollection(sortedSetOf())
            .map { maximoDD.getMboSetInfo(it) }
        initTimer.finish()

        val stampsToSave = mutableListOf<TableStamp>()
        mbosToScan.forEach { tableToScan ->
            ctx.timer.measured("Table Scanning", tableToScan.name) {
                // The latest stamp is read before any records are collected, so the collection is
                // capped at it and rows stamped later are left for the next run.
                val latestStamp = findLatestRowstamp(ctx.maximoConnection, tableToScan.entityName)
                // Records are collected only for catalogs whose own table this is. Tables that
                // appear only as relationship origins still get their stamp recorded.
                catalogs
                    .filter { latestStamp != "empty" && it.catInfo.objectName == tableToScan.name }
                    .forEach { cat ->
                        val trackedStamp = findLatestTrackedRowstamp(ctx.maximoConnection, cat.catInfo, maximoDD.getMboSetInfo(cat.catInfo.objectName))
                        val serverType = ctx.maximoConnection.dbServerType
                        // Without a tracked rowstamp every record up to the latest one is collected
                        val predicate = if (trackedStamp == "empty") {
                            predicateUpperBound(serverType, latestStamp)
                        } else predicateRange(serverType, trackedStamp, latestStamp)
                        // Replaces the catalog's record set, which holds the collected unique IDs
                        // without duplicates.
                        cat.recordsToEval = ctx.maximoConnection.useConn { conn ->
                            collectRecordIds(ctx, conn, tableToScan, predicate)
                        }
                    }
                // One checkpoint is kept per scanned table, holding the stamp read before
                // collection.
                stampsToSave.add(TableStamp(tableToScan.name, latestStamp))
            }
        }
        ctx.logger.infoLazy {
            // The report's own timing is recorded only when this message is built.
            ctx.timer.measured("Logging", "Report Generation") {
                buildString {
                    val tabs = { count: Int -> repeat(count) { append("\t") } }
                    var tabCount = 0
                    append('\n'); tabs(tabCount); append("${this@CatalogRowstampEvaluatorCronTask::class.java.simpleName} evaluation complete")
                    append('\n'); tabs(tabCount); append("MBOs evaluated: ")
                    tabCount++; mbosToScan.forEach { tableToScan ->
                        append('\n'); tabs(tabCount)
                        val catsUsingTable = catalogs.count { it.catInfo.objectName == tableToScan.name }
                        val referencingListeners = catalogs
                            .asSequence()
                            .flatMap(CatalogEvaluation::relationships)
                            .filter { it.originMboSetInfo == tableToScan }
                            .count()
                        append("${tableToScan.name} -> $catsUsingTable Catalogs, $referencingListeners secondary listeners")
                    }; tabCount--
                    append('\n'); tabs(tabCount); append("Catalog Results:")
                    tabCount++; catalogs.sortedBy { it.catInfo.displayIdentifier }.forEach { eval ->
                        append('\n'); tabs(tabCount)
                        append("${eval.catInfo.displayIdentifier} -> ")
                        if (eval.fullReconciliationNeeded) {
                            append("To be reconciled")
                        } else append("${eval.recordsToEval.size()} records to evaluate")
                    }; tabCount--
                }
            }
        }
        val reconciliations: MutableList<JobReconcile.JobSpecReconcile> = mutableListOf()
        val evaluations = mutableListOf<JobEval.JobSpecEval>()

        catalogs.forEach { cat ->
            val label = if (cat.catInfo.dispatch) "Dispatch" else "Processing"
            ctx.timer.measured(label, "Catalog ${cat.catInfo.displayIdentifier}") {
                if (cat.fullReconciliationNeeded) {
                    CatalogEvaluationAction(cat, reconciliations, ctx, evaluations, this).invoke()
                } else if (cat.recordsToEval.size() > 0) {
                    // The catalog's checkpoint is its table's stamp, saved below for the whole run.
                    if (findLatestTrackedRowstamp(ctx.maximoConnection, cat.catInfo, MXServer.getMXServer().maximoDD.getMboSetInfo(cat.catInfo.objectName)) == "empty") {
                        // No tracked rowstamp for this catalog yet: reconcile it besides evaluating its records
                        reconciliations.add(JobReconcile.JobSpecReconcile(cat.catInfo.catalogId, cat.catInfo.catalogRevision))
                    }
                    // One evaluation per record and language, dispatched or run here as the catalog says.
                    CatalogEvaluationAction(cat, reconciliations, ctx, evaluations, this).invoke()
                }
            }
        }
        ctx.timer.measured("Stamp Persistence", "") {
            // Stamps are saved only after every catalog has been dispatched or run, so a
            // failure earlier in the run leaves the old checkpoints in place.
            TableStampRepo.save(stampsToSave)
        }

        ctx.logger.infoLazy { ctx.timer.report() }
    }

    /**
     * Collect each monitored catalog along with a list of all its relationships.
     *
     * @returns A list of [CatalogEvaluation].
     */
    private fun collectCatalogInfo(ctx: OperationContext): List<CatalogEvaluation> {
        val maximoDD = MXServer.getMXServer().maximoDD

        // The monitoring catalogs of the active profiles, from the catalog cache.
        val monitoredCatalogs = gatherActiveCatalogInfoForMonitoring()
        return ctx.maximoConnection.useConn { maximoDbConn ->
            buildList {
                monitoredCatalogs
                    .forEach { catalog ->
                        // The catalog's listeners: objects whose changes reach the catalog's object.
                        val descendants = maximoDbConn.executeQuery(
                            "SELECT objectname, relationship, whereclause FROM iscataloglistener WHERE catalogid = ?",
                            listOf(catalog.catalogId)
                        ) { rs -> rs.map { Triple(it.getString(1), it.getString(2), it.getString(3)) } }

                        add(
                            CatalogEvaluation(
                                catInfo = catalog,
                                relationships = buildList {
                                    // Add primary catalog listener:
                                    add(
                                        Relationship(
                                            originMbo = catalog.objectName.uppercase(),
                                            destMbo = catalog.objectName.uppercase(),
                                            relationshipName = null,
                                            anonClause = null,
                                            originMboSetInfo = maximoDD.getMboSetInfo(catalog.objectName)
                                        )
                                    )

                                    val handledDescendants = mutableSetOf<String>()
                                    descendants.forEach { (listenerObject, relationshipName, relationshipClause) ->
                                        // A listener on WORKORDER for an ASSET catalog gives
                                        // origin "WORKORDER" and dest "ASSET".
                                        val origin = listenerObject.uppercase()
                                        val dest = catalog.objectName.uppercase()
                                        val descAttr = "$origin.$dest"

                                        // Relationships are deduplicated by ORIGIN.DEST, so only
                                        // the first listener for each pair is kept.
                                        if (handledDescendants.add(descAttr)) {
                                            add(
                                                Relationship(
                                                    originMbo = origin,
                                                    destMbo = dest,
                                                    relationshipName = relationshipName?.uppercase(),
                                                    anonClause = if (relationshipName != null) {
                                                        null
                                                    } else relationshipClause,
                                                    originMboSetInfo = maximoDD.getMboSetInfo(origin)
                                                )
                                            )
                                        }
                                    }
                                }
                            )
                        )
                    }
            }
        }
    }

    /**
     * Finds the newest rowstamp of the given table, as hex; "empty" when the table has none.
     */
    private fun findLatestRowstamp(maximoJdbc: DbConnectionAccessor, targetTableName: String): String {
        return maximoJdbc.useConn(LatestRowstampQuery(maximoJdbc, targetTableName)) ?: "empty"
    }

    /**
     * Finds the newest rowstamp of the catalog's table among the records the catalog holds
     * (ISCATALOGDATA), as hex; "empty" when it holds none.
     */
    private fun findLatestTrackedRowstamp(maximoJdbc: DbConnectionAccessor, catInfo: CachedCatalog, mboSetInfo: MboSetInfo): String {
        val targetTable = mboSetInfo.entityName
        val targetUniqueCol = mboSetInfo.uniqueColumnName
        return maximoJdbc.useConn(TrackedRowstampQuery(maximoJdbc, targetTable, targetUniqueCol, catInfo)) ?: "empty"
    }

    /**
     * Builds a SQL predicate matching the records whose rowstamp lies between lowerBound and upperBound (both included).
     * The bounds are hexadecimal rowstamps.
     */
    private fun predicateRange(dbServerType: DbServerType, lowerBound: String, upperBound: String): String = when (dbServerType) {
        // CONVERT style 1 expects a "0x"-prefixed hex string, hence the prefix. BETWEEN is
        // inclusive, so the record at the tracked stamp is collected again.
        DbServerType.MSSQL -> "rowstamp BETWEEN CONVERT(VARBINARY, '0x$lowerBound', 1) AND CONVERT(VARBINARY, '0x$upperBound', 1)"
        // DB2 and Oracle compare numerically, so the hex stamp is parsed as a Long, e.g. "1A2B3C"
        // becomes 1715004. A value above 7FFFFFFFFFFFFFFF throws NumberFormatException.
        DbServerType.DB2 -> "rowstamp BETWEEN ${lowerBound.toLong(16)} AND ${upperBound.toLong(16)}"
        DbServerType.ORACLE -> "CAST(rowstamp AS NUMBER) BETWEEN ${lowerBound.toLong(16)} AND ${upperBound.toLong(16)}"
        else -> throw Exception("This operation is not supported on $dbServerType databases")
    }.sqlFormat()

    /**
     * Collects the unique IDs of the records of the given table that match the predicate.
     */
    private fun collectRecordIds(ctx: OperationContext, conn: Connection, mboSetInfo: MboSetInfo, predicate: String): ImmutableLongSet {
        // The predicate is spliced into the SQL as is. It is built only from parsed hex stamps or
        // Long values.
        val query = "SELECT ${mboSetInfo.uniqueColumnName} FROM ${mboSetInfo.entityName} WHERE $predicate"
        ctx.logger.debugLazy { "Evaluating \"$query\"" }

        val records = conn.collectUniqueLongs(query)
        ctx.logger.debugLazy { "Found ${records.size()} records from \"$query\"" }

        return records
    }

    /**
     * Builds a SQL predicate matching the records whose rowstamp is up to and including upperBound.
     * The bound is a hexadecimal rowstamp.
     */
    private fun predicateUpperBound(dbServerType: DbServerType, upperBound: String): String = when(dbServerType) {
        DbServerType.MSSQL -> "rowstamp <= CONVERT(VARBINARY, '0x$upperBound', 1)"
        DbServerType.DB2 -> "rowstamp <= ${upperBound.toLong(16)}"
        DbServerType.ORACLE -> "CAST(rowstamp AS NUMBER) <= ${upperBound.toLong(16)}"
        else -> throw Exception("This operation is not supported on $dbServerType databases")
    }.sqlFormat()
}
