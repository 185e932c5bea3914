/*
 * Finds record ids that the catalog data table marks in scope for one catalog, revision and
 * language but that have no row in the entity table described by the MboSetInfo. An instance is a
 * function of a JDBC connection that runs this query and returns the distinct ids as a set.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.CachedCatalog
import com.vallezo.maximo.notify.util.ImmutableLongSet
import com.vallezo.maximo.notify.util.collectUniqueLongs
import com.vallezo.maximo.notify.util.uniqueColumnName
import java.sql.Connection
import psdi.mbo.MboSetInfo
import psdi.server.MXServer

internal class MissingRecordIdsQuery(private val mboSetInfo: MboSetInfo,
                                     private val catInfo: CachedCatalog) : (Connection) -> ImmutableLongSet {
  override fun invoke(conn: Connection): ImmutableLongSet {
    // The entity table and its unique column are written into the SQL text, while the catalog
    // values are bound as parameters.
    val sql = """
                            SELECT DISTINCT recordid
                            FROM iscatalogdata
                            WHERE catalogid = ? AND revision = ? AND langcode = ? AND inscope = 1
                            AND recordid NOT IN (
                                SELECT ${mboSetInfo.uniqueColumnName}
                                FROM ${mboSetInfo.entityName}
                            )
                            """.trimIndent()

    val baseLang = MXServer.getMXServer().baseLang
    // The order must match the three placeholders: catalog id, revision, then base language code.
    val args = arrayOf<Any>(catInfo.catalogId, catInfo.catalogRevision, baseLang)

    return conn.collectUniqueLongs(sql, *args)
  }
}
