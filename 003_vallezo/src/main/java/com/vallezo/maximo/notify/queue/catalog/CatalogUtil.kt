/*
 * Lists the catalogs that use the MONITORING strategy and belong to an active notification. One
 * query returns each catalog id with its revision, and every row is resolved to its cached
 * catalog.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.Catalog
import com.vallezo.maximo.notify.NotificationEventListenerManager
import com.vallezo.maximo.notify.util.CachedCatalog
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.notify.util.map
import com.vallezo.maximo.notify.util.usePrepStatement
import org.intellij.lang.annotations.Language

fun gatherActiveCatalogInfoForMonitoring(): List<CachedCatalog> {
	return DbConnectionManager.getInstance().getMaximoConnection().useConn { conn ->
		@Language( "sql" )
		val sqlStr = "SELECT catalogid, revision FROM iscatalog WHERE strategy = ? AND notifyid IN (SELECT notifyid FROM isnotify WHERE active = 1)"
		conn.usePrepStatement( sqlStr ) { prepStmt ->
			prepStmt.setString( 1, Catalog.Strategy.MONITORING.toString() )
			// Each row is looked up in CatalogCache with its id and revision through
			// getCatalogOrThrow, so the list holds no nulls.
			prepStmt.executeQuery().map { r ->
				NotificationEventListenerManager.CatalogCache.getCatalogOrThrow( r.getLong( "catalogid" ), r.getLong( "revision" ) ) }
		}
	}
}
