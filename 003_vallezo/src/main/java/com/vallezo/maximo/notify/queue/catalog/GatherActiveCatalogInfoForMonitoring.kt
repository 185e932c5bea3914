/*
 * Loads every catalog with the monitoring strategy whose notify record is active and resolves each
 * catalog id and revision pair through the shared catalog cache, returning them in query order.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.Catalog
import com.vallezo.maximo.notify.NotificationEventListenerManager
import com.vallezo.maximo.notify.util.CachedCatalog
import java.sql.Connection

internal object GatherActiveCatalogInfoForMonitoring : (Connection) -> List<CachedCatalog> {

	override fun invoke(conn: Connection): List<CachedCatalog> = conn.prepareStatement(
		"SELECT catalogid, revision FROM iscatalog WHERE strategy = ? AND notifyid IN (SELECT notifyid FROM isnotify WHERE active = 1)"
	).use { prepStmt ->
		prepStmt.setString(1, Catalog.Strategy.`MONITORING`.toString())
		prepStmt.executeQuery().use { rs ->
			val catalogs = mutableListOf<CachedCatalog>()
			while (rs.next()) {
				catalogs.add(NotificationEventListenerManager.CatalogCache.getCatalogOrThrow(
					rs.getLong("catalogid"),
					rs.getLong("revision")
				))
			}
			// No matching rows yields an empty list.
			catalogs
		}
	}
}
