/*
 * Exposes a catalog evaluation's relationships as a lazy sequence, so callers can chain filters or
 * flat-maps over them without building intermediate lists.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.catalog.CatalogRowstampEvaluatorCronTask.CatalogEvaluation
import com.vallezo.maximo.notify.queue.catalog.CatalogRowstampEvaluatorCronTask.Relationship

internal object CronActionListenerCountRelationships : (CatalogEvaluation) -> Sequence<Relationship> {
    override fun invoke(catalogEvaluation: CatalogEvaluation): Sequence<Relationship> {
        return catalogEvaluation.relationships.asSequence()
    }
}
