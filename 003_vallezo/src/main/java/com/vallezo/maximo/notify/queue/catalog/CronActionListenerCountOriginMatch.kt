/*
 * Predicate matching a relationship whose origin MBO name equals the name of the MBO set info
 * given at construction.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.catalog.CatalogRowstampEvaluatorCronTask.Relationship
import psdi.mbo.MboSetInfo

internal class CronActionListenerCountOriginMatch(
    private val mboSetInfo: MboSetInfo,
) : (Relationship) -> Boolean {
    override fun invoke(relationship: Relationship): Boolean {
        return relationship.originMbo == mboSetInfo.name
    }
}
