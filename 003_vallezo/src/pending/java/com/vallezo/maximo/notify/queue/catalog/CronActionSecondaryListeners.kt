/*
 * For one MBO set and optional where clause, loads the matching records and expands each through
 * the secondary-listener map into catalog and clause pairs. The record ids found for every pair
 * are added to that catalog's evaluation set. Catalog evaluations are mutated in place, so callers
 * see the added ids on the objects they passed in.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.catalog.CatalogRowstampEvaluatorCronTask.CatalogEvaluation
import com.vallezo.maximo.notify.queue.catalog.CatalogRowstampEvaluatorCronTask.Relationship
import com.vallezo.maximo.notify.util.MboSetRemoteClosableWrapper
import com.vallezo.maximo.notify.util.asSequence
import com.vallezo.maximo.notify.util.getNewMboSet
import java.sql.Connection
import kotlin.io.use
import psdi.mbo.MaximoDD
import psdi.mbo.MboSetInfo

internal class CronActionSecondaryListeners(
    private val mboSetInfo: MboSetInfo,
    private val predicate: String?,
    private val ctx: CatalogRowstampEvaluatorCronTask.OperationContext,
    private val secondaryListenersForMbo: Map<CatalogEvaluation, List<Relationship>>,
    private val maximoDD: MaximoDD,
    private val task: CatalogRowstampEvaluatorCronTask
) : (Connection) -> Unit {
    override fun invoke(conn: Connection) {
        val mboSet = getNewMboSet(mboSetInfo.name, predicate, ctx.userInfo, true)
        MboSetRemoteClosableWrapper(mboSet)
            .use {
                mboSet
                    .asSequence()
                    .flatMap(CronActionFlatMapper(secondaryListenersForMbo))
                    .forEach { (catalog, clause) ->
                        val catalogMainMbo = maximoDD.getMboSetInfo(catalog.catInfo.objectName)
                        // Union keeps ids already collected and skips duplicates when several
                        // records point at the same catalog.
                        catalog.recordsToEval = catalog
                            .recordsToEval
                            .union(task.collectRecordIds(ctx, conn, catalogMainMbo, clause))
                    }
            }
    }
}
