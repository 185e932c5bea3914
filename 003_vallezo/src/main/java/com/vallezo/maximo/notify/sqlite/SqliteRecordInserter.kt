/*
 * Base for inserters holding a catalog record, a prepared insert and attribute mappings;
 * subclasses implement insert.
 */
package com.vallezo.maximo.notify.sqlite

import java.sql.PreparedStatement
import psdi.mbo.MboRemote

abstract class SqliteRecordInserter(
    protected val catalog: MboRemote,
    protected val statement: PreparedStatement,
    protected val attributes: Map<String, AttributeMapping>
) {
    abstract fun insert(isCatalogData: MboRemote)

}
