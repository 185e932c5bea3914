/*
 * Orders catalog evaluations by the display identifier of their catalog info, read inside
 * with(task) so that the cron task's members are in scope.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.catalog.CatalogRowstampEvaluatorCronTask.CatalogEvaluation
import kotlin.comparisons.compareValues

class DisplayIdentifierComparator(private val task: CatalogRowstampEvaluatorCronTask) :
    Comparator<CatalogEvaluation> {
    override fun compare(o1: CatalogEvaluation, o2: CatalogEvaluation): Int {
        // compareValues puts a null identifier before any non-null one, and otherwise uses the
        // identifiers' natural ordering.
        return compareValues(
            with(task) { o1.catInfo.displayIdentifier },
            with(task) { o2.catInfo.displayIdentifier }
        )
    }

}
