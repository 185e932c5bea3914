/*
 * Expands one catalog's relationship list into a lazy sequence of catalog and string pairs, with
 * each relationship mapped by CronActionRelationshipPairs against the same related MBO.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.catalog.CatalogRowstampEvaluatorCronTask.CatalogEvaluation
import com.vallezo.maximo.notify.queue.catalog.CatalogRowstampEvaluatorCronTask.Relationship
import psdi.mbo.MboRemote

internal class CronActionCatalogRelationships(private val relatedMbo: MboRemote) :
    (Map.Entry<CatalogEvaluation, List<Relationship>>) -> Sequence<Pair<CatalogEvaluation, String>> {
    override fun invoke(catalogRelationships: Map.Entry<CatalogEvaluation, List<Relationship>>): Sequence<Pair<CatalogEvaluation, String>> {
        // Destructuring the map entry gives the catalog as key and its relationships as value.
        val (catalog, relationships) = catalogRelationships
        return relationships.asSequence()
            .map(CronActionRelationshipPairs(catalog, relatedMbo))
    }
}
