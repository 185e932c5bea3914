/*
 * Gathers the monitoring catalogs of active notifications in one query, collecting catalog id and
 * revision pairs, the MBO names they touch and their listener relationships. Names without
 * rowstamps are then dropped. Each distinct catalog is resolved through the cache, filtered
 * against the remaining names and turned into an evaluation. The three collections are filled
 * while reading rows and only read afterward.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.Catalog
import com.vallezo.maximo.notify.queue.catalog.CatalogRowstampEvaluatorCronTask.CatalogEvaluation
import com.vallezo.maximo.notify.queue.catalog.CatalogRowstampEvaluatorCronTask.Relationship
import com.vallezo.maximo.notify.util.StatementCloseableWrapper
import java.sql.Connection
import java.sql.ResultSet.CONCUR_READ_ONLY
import java.sql.ResultSet.TYPE_FORWARD_ONLY
import kotlin.io.use
import psdi.mbo.MaximoDD

internal class CollectCatalogInfo(
    private val maximoDD: MaximoDD,
    private val ctx: CatalogRowstampEvaluatorCronTask.OperationContext
) : (Connection) -> List<CatalogEvaluation> {
    /**
     * Creates a list of catalog evaluations to process.
     */
    @Suppress("SqlResolve")
    override fun invoke(conn: Connection): List<CatalogEvaluation> {

        // Gets one entry per result row, so a catalog with three listeners appears three times
        // until distinct below.
        val catalogIdentifiers = mutableListOf<Pair<Long, Long>>()
        val relevantMboNames = mutableSetOf<String>()
        val relationshipsByCatalogId = mutableListOf<Pair<Long, Relationship>>()

        // The listener join is a LEFT JOIN, so a catalog without listeners still yields one row
        // whose listener columns are null.
        val sqlStr = """
                    SELECT c.catalogid, c.revision, c.objectname, cl.objectname, cl.relationship, cl.whereclause
                    FROM iscatalog c
                    JOIN isnotify n ON (n.notifyid = c.notifyid)
                    LEFT JOIN iscataloglistener cl ON (c.catalogid = cl.catalogid)
                    LEFT JOIN maxrelationship mr ON (mr.parent = cl.objectname AND mr.name = cl.relationship)
                    WHERE n.active = 1 AND c.strategy = '${Catalog.Strategy.MONITORING}'
                """.trimIndent()
        val statement = conn.createStatement(TYPE_FORWARD_ONLY, CONCUR_READ_ONLY)
        StatementCloseableWrapper(statement)
            .use {
                val rs = statement.executeQuery(sqlStr)
                while (rs.next()) {
                    val catalogId = rs.getLong(1)
                    val catalogRev = rs.getLong(2)
                    val catObj = rs.getString(3)
                    val relObj = rs.getString(4)
                    val relName = rs.getString(5)
                    val clause = rs.getString(6)

                    catalogIdentifiers += catalogId to catalogRev
                    relevantMboNames += catObj
                    if (relObj != null) {
                        relevantMboNames += relObj
                        // Relationship keeps the data dictionary set info of the listener object
                        // alongside its names and where clause.
                        val mboSetInfo = maximoDD.getMboSetInfo(relObj)
                        relationshipsByCatalogId += catalogId to Relationship(
                            relObj, catObj, relName, clause, mboSetInfo
                        )
                    }
                }
            }

        // Runs before the pipeline so that later filtering and building see only names whose
        // tables carry rowstamps.
        relevantMboNames.removeAll(
            CollectCatalogInfoRowstampFilter(
                maximoDD,
                conn,
                ctx
            )
        )

        return catalogIdentifiers
            .distinct()
            .asSequence()
            .mapNotNull(CatalogCacheLookup)
            .filter(CatalogNameFilter(relevantMboNames))
            .map(CatalogEvaluationBuilder(relationshipsByCatalogId, relevantMboNames))
            .toList()
    }
}
