/*
 * Function object that splits a catalog id and revision pair and looks that revision up in the
 * listener manager's catalog cache, returning its nullable result.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.NotificationEventListenerManager
import com.vallezo.maximo.notify.util.CachedCatalog

object CatalogCacheLookup : (Pair<Long, Long>) -> CachedCatalog? {
    override fun invoke(catalogRevision: Pair<Long, Long>): CachedCatalog? {
        val (catalogId, revision) = catalogRevision
        return NotificationEventListenerManager.CatalogCache.getCatalogOrNull(catalogId, revision)
    }
}
