package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.catalog.CatalogRowstampEvaluatorCronTask.CatalogEvaluation
import com.vallezo.maximo.notify.queue.catalog.CatalogRowstampEvaluatorCronTask.OperationContext
import com.vallezo.maximo.notify.util.MboSetRemoteClosableWrapper
import com.vallezo.maximo.notify.util.asSequence
import com.vallezo.maximo.notify.util.getNewMboSet
import psdi.mbo.MaximoDD
import psdi.mbo.MboSetInfo

/**
 * Reconcile the rowstamp and catalog data for a single [MboSetInfo].
 *
 * @property catalogs The full list of catalogs described in this notification job.
 * @property task The task being executed.
 * @property ctx The operation context assigned for the overall procedure.
 * @property mboSetInfo The MBO set whose rowstamp is being reconciled.
 * @property stampsToSave Collects the new rowstamp records for the given [mboSetInfo].
 * @property maximoDD The data dictionary used to resolve the MBO sets of [catalogs].
 */
internal class CronActionReconcileCatalogs(
    private val catalogs: List<CatalogEvaluation>,
    private val task: CatalogRowstampEvaluatorCronTask,
    private val ctx: OperationContext,
    private val mboSetInfo: MboSetInfo,
    private val stampsToSave: MutableList<TableStamp>,
    private val maximoDD: MaximoDD,
) : () -> Unit {
    override fun invoke() {
        // A catalog can be primary here and also a secondary listener, through a relationship
        // starting at this set, so it may get records from both paths.
        val primaryCatalogsForMbo = catalogs.filter { it.catInfo.objectName == mboSetInfo.name }
        // Only catalogs with at least one relationship starting at this set are kept, each mapped
        // to just those relationships.
        val secondaryListenersForMbo = catalogs.mapNotNull { catalogEvaluation ->
            val foundRelationships = catalogEvaluation.relationships.filter { it.originMbo == mboSetInfo.name }
            if (foundRelationships.isEmpty()) null else catalogEvaluation to foundRelationships
        }.toMap()

        // Null when the table holds no rowstamp value at all.
        val newHighStamp = task.findLatestRowstamp(ctx.maximoConnection, mboSetInfo.entityName)
        // Null means this table has never been tracked, which is case 0 below.
        val existingStamp = TableStampRepo.stampForTable(mboSetInfo.name)

        when {
            // 0: We have no rowstamp data for this table.
            existingStamp == null -> {
                when (newHighStamp) {
                    null -> {
                        // The table has no rowstamp value at all, so the primary catalogs need a full reconciliation.
                        primaryCatalogsForMbo.forEach { it.fullReconciliationNeeded = true }
                    }
                    else -> {
                        // Estimate a starting point from ISCATALOGDATA.
                        //    If no starting point is found, mark "full reconciliation required."
                        //    Else, collect the records changed between the starting point and the latest rowstamp.
                        primaryCatalogsForMbo.forEach { catalogEvaluation ->
                            val catInfo = catalogEvaluation.catInfo
                            with(ctx.logger) {
                                if (isInfoEnabled) {
                                    // The isInfoEnabled check avoids building the message, and a
                                    // failure while forming it falls back to fixed text so
                                    // reconciliation is not aborted.
                                    val message = try {
                                        "${catInfo.notifyNum}.${catInfo.catalogName} (revision ${catInfo.catalogRevision}) has not been tracked by rowstamp before. The starting index will be estimated using ISCATALOGDATA."
                                    } catch (ignored: Throwable) {
                                        "(Unable to form error msg)"
                                    }

                                    info(message)
                                }
                            }

                            // The starting point comes from previously tracked data; without one,
                            // the changed range cannot be bounded.
                            val foundStartingId = task.findLatestTrackedRowstamp(ctx.maximoConnection, catInfo, mboSetInfo)
                            if (foundStartingId == null) {
                                catalogEvaluation.fullReconciliationNeeded = true
                            } else {
                                val changedRecords = ctx.maximoConnection.useConn(ChangedRecordsLookup(task, ctx, foundStartingId, newHighStamp, mboSetInfo))
                                // Union keeps records already gathered for this catalog from other
                                // tables, and duplicates collapse.
                                catalogEvaluation.recordsToEval = catalogEvaluation.recordsToEval.union(changedRecords)
                            }
                        }
                    }
                }

                // We mark all secondary listeners as needing full reconciliation because we cannot tell which records in the origin mbo set may have changed.
                secondaryListenersForMbo.keys.forEach { it.fullReconciliationNeeded = true }
            }

            // 1: We found a rowstamp for the table, but it differs from the latest rowstamp in the table.
            //    The records between the two positions need to be evaluated.
            existingStamp.stamp != newHighStamp -> {
                when (newHighStamp) {
                    null -> {
                        // The table no longer has a rowstamp value, so the primary catalogs need a full reconciliation.
                        primaryCatalogsForMbo.forEach { it.fullReconciliationNeeded = true }
                    }
                    else -> {
                        // A stored record may itself hold a null stamp; then only the upper bound
                        // is applied, covering every record up to newHighStamp.
                        val rsPredicate: String = existingStamp.stamp?.let { task.predicateRange(ctx.maximoConnection.dbServerType, it, newHighStamp) }
                            ?: task.predicateUpperBound(ctx.maximoConnection.dbServerType, newHighStamp)

                        // 1.1: Populate records for regular listeners
                        if (primaryCatalogsForMbo.isNotEmpty()) {
                            // One query serves every primary catalog, since they share this table
                            // and predicate.
                            val allRecords = ctx.maximoConnection.useConn { dbConn -> task.collectRecordIds(ctx, dbConn, mboSetInfo, rsPredicate) }
                            primaryCatalogsForMbo.forEach { it.recordsToEval = it.recordsToEval.union(allRecords) }

                        }

                        // 1.2: Interpret records for secondary listeners
                        if (secondaryListenersForMbo.isNotEmpty()) {
                            // The connection stays open for the whole iteration because each
                            // listener clause runs its own lookup on dbConn.
                            ctx.maximoConnection.useConn { dbConn ->
                                val mboSet = getNewMboSet(mboSetInfo.name, rsPredicate, ctx.userInfo, true)
                                // The set is closed when iteration ends, including when a lookup
                                // throws.
                                MboSetRemoteClosableWrapper(mboSet).use {
                                    mboSet
                                        .asSequence()
                                        .flatMap(ListenerClauseFlattener(secondaryListenersForMbo))
                                        .forEach { (catEval, clause) ->
                                            val descMboSetInfo = maximoDD.getMboSetInfo(catEval.catInfo.objectName)
                                            // Records are collected from the listening catalog's
                                            // own object, filtered by the clause built from the
                                            // changed origin record.
                                            val descRecords = task.collectRecordIds(ctx, dbConn, descMboSetInfo, clause)
                                            catEval.recordsToEval = catEval.recordsToEval.union(descRecords)
                                        }
                                }
                            }
                        }
                    }
                }
            }

            // The stamps are the same, so there is nothing to reconcile.
            else -> {
            }
        }

        when {
            // Recorded even when newHighStamp is null, so the next run finds this table already
            // tracked and does not repeat case 0.
            existingStamp == null -> stampsToSave += TableStamp(mboSetInfo.name, newHighStamp)
            // copy keeps the stored record's other fields and replaces only the stamp.
            existingStamp.stamp != newHighStamp -> stampsToSave += existingStamp.copy(stamp = newHighStamp)
            else -> {
                // Do nothing.
            }
        }
    }
}
