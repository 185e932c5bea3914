/*
 * Orders catalog evaluations by their catalog info's display identifier, each read with the task
 * as receiver.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.catalog.CatalogRowstampEvaluatorCronTask.CatalogEvaluation

class CronActionDisplayIdentifierComparator(
    private val task: CatalogRowstampEvaluatorCronTask,
) : Comparator<CatalogEvaluation> {
    override fun compare(
        a: CatalogEvaluation,
        b: CatalogEvaluation,
    ): Int {
        val displayIdentifier = with(task) { a.catInfo.displayIdentifier }
        // compareValues places a null identifier before any non-null one.
        return compareValues(displayIdentifier, with(task) { b.catInfo.displayIdentifier })
    }
}
