package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.catalog.CatalogRowstampEvaluatorCronTask.CatalogEvaluation
import com.vallezo.maximo.notify.queue.catalog.CatalogRowstampEvaluatorCronTask.OperationContext
import psdi.mbo.MaximoDD
import psdi.mbo.MboSetInfo

/**
 * The block of code that the cron task uses to detect changed records in one table by rowstamp.
 */
internal class CronActionStampBlock(private val catalogs: List<CatalogEvaluation>,
                                    private val task: CatalogRowstampEvaluatorCronTask,
                                    private val ctx: OperationContext,
                                    private val mboSetInfo: MboSetInfo,
                                    /**
                                     * The updated table stamps are collected here rather than saved directly.
                                     */
                                    private val stampsToSave: MutableList<TableStamp>,
                                    private val maximoDD: MaximoDD): () -> Unit {

    override operator fun invoke() {
        /**
         * Catalogs whose main object is this Mbo set.
         */
        val primaryCatalogsForMbo = catalogs.filter { it.catInfo.objectName == mboSetInfo.name }

        /**
         * Catalogs that reach this Mbo set through relationships, mapped to those relationships.
         */
        val secondaryListenersForMbo = catalogs
            .mapNotNull { catalog ->
                val relationshipsToState = catalog.relationships.filter { it.originMbo == mboSetInfo.name }
                // Catalogs with no relationship starting at this table are dropped, so an empty
                // map means no secondary listeners.
                relationshipsToState.takeIf(List<*>::isNotEmpty)?.let { Pair(catalog, it) }
            }.toMap()

        // Read once before any query and reused as each range's upper bound and as the saved
        // stamp, so rows stamped after this read fall to the next run.
        val newHighStamp = task.findLatestRowstamp(ctx.maximoConnection, mboSetInfo.entityName)
        val existingStamp = TableStampRepo.stampForTable(mboSetInfo.name)
        when (existingStamp) {
            null -> {
                // no previous stamp...
                when (newHighStamp) {
                    null -> {
                        // they never assign rowstamps to this table? No problem, we trigger full reconciliation
                        primaryCatalogsForMbo.forEach { it.fullReconciliationNeeded = true }
                    }
                    else -> {
                        // We have no knowledge of this rowstamp in the database, but we DO find rowstamps in the
                        // table now.
                        // For each catalog, we're going to search for any rowstamps from the max tracked rowstamp, if
                        // there were any.
                        primaryCatalogsForMbo.forEach { catalog ->
                            val ci = catalog.catInfo
                            if (ctx.logger.isInfoEnabled) {
                                // runCatching keeps a failure while building this message from
                                // stopping the evaluation, and logs fixed text instead.
                                ctx.logger.info(runCatching {
                                    buildString {
                                        append(ci.notifyNum).append('.')
                                        append(ci.catalogName)
                                        append(" (revision ")
                                            .append(ci.catalogRevision)
                                            .append(") has not been tracked by rowstamp before. ")
                                        append("The starting index will be estimated using ISCATALOGDATA.")
                                    }
                                }.getOrDefault("(Unable to form error msg)"))
                            }
                            val maxTrackedRowstamp = task.findLatestTrackedRowstamp(
                                ctx.maximoConnection,
                                ci,
                                mboSetInfo
                            )
                            // With no earlier tracked stamp there is no lower bound for a range,
                            // so the catalog falls back to a full reconciliation.
                            when (maxTrackedRowstamp) {
                                null -> {
                                    // something failed to find any stamps for this catalog...do full reconciliation
                                    catalog.fullReconciliationNeeded = true
                                }
                                else -> {
                                    // we found a previously-tracked rowstamp for this catalog! 
                                    val changedRecords = ctx.maximoConnection.useConn(ChangedRecordsQuery(
                                        ctx = ctx,
                                        mboSetInfo = mboSetInfo,
                                        startingWhereClause = task.predicateRange(
                                            ctx.maximoConnection.dbServerType,
                                            maxTrackedRowstamp,
                                            newHighStamp
                                        )
                                        ,
                                        task = task
                                    ))
                                    // Added to what the catalog already holds, so records found
                                    // through other tables are kept.
                                    catalog.recordsToEval += changedRecords
                                }
                            }
                        }
                    }
                }
                // Catalogs reaching this table only through relationships have no tracked starting
                // point, so on a first sighting they always get a full reconciliation, whatever
                // newHighStamp is.
                secondaryListenersForMbo.forEach { (catalog, _) ->
                    // No stamp was recorded for this table, so flag a full reconciliation
                    catalog.fullReconciliationNeeded = true
                }
            }
            else -> {
                // we've got a recorded stamp row
                when {
                    // Equal stamps, including both null, mean nothing changed: no query runs and
                    // no catalog is flagged.
                    existingStamp.stamp != newHighStamp -> {
                        // the stamps differ
                        if (newHighStamp == null) {
                            // we have a recorded stamp, but it's no longer in the table?! Do a full reconciliation
                            primaryCatalogsForMbo.forEach { it.fullReconciliationNeeded = true }
                        } else {
                            // A recorded null stamp means the table had no rowstamps when last
                            // seen, so every row up to the current high is in scope.
                            val predicate = if (existingStamp.stamp == null) {
                                // No stamp value was recorded, so we are going to find all records up to the
                                // database's current highest rowstamp.
                                task.predicateUpperBound(
                                    ctx.maximoConnection.dbServerType,
                                    newHighStamp
                                )
                            } else {
                                // we have recorded rowstamp information and it has changed, so we need to make sure
                                // we get all rowstamped records newer than existingStamp.stamp
                                task.predicateRange(
                                    ctx.maximoConnection.dbServerType,
                                    existingStamp.stamp,
                                    newHighStamp
                                )
                            }
                            // One query serves every primary catalog, and it is skipped when there
                            // are none.
                            if (primaryCatalogsForMbo.isNotEmpty()) {
                                val allRecords = ctx.maximoConnection
                                                 .useConn(AllRecordsQuery(
                                                     ctx, mboSetInfo, predicate, task))
                                primaryCatalogsForMbo.forEach { it.recordsToEval += allRecords }
                            }
                            if (secondaryListenersForMbo.isNotEmpty()) {
                                ctx.maximoConnection.useConn(SecondaryListenerQuery(
                                    mboSetInfo,
                                    predicate,
                                    ctx,
                                    secondaryListenersForMbo,
                                    maximoDD, 
                                    task
                                ))
                            }
                        }
                    }
                }
            }
        }

        // Stamps are queued only after all evaluation above is done. A first sighting is saved
        // even when newHighStamp is null, so the next run takes the recorded-stamp path instead of
        // this one.
        when (existingStamp) {
            null -> {
                stampsToSave.add(TableStamp(mboSetInfo.name, newHighStamp))
            }
            else -> {
                // An unchanged stamp adds nothing, so the list holds only tables whose stamp is
                // new or moved.
                if (existingStamp.stamp != newHighStamp) {
                    stampsToSave.add(existingStamp.copy(stamp = newHighStamp))
                }
            }
        }
    }
}
