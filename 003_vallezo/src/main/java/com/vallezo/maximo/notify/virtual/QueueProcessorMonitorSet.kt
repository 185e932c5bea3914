/*
 * Loads the queue processor state rows of one category from the isqueueprocessorstate table into
 * an in-memory Mbo set. Subclasses supply processorCategory, which init binds as the query
 * parameter. Each result row becomes a NonPersistentCustomMbo created through getMboInstance.
 */
package com.vallezo.maximo.notify.virtual

import com.vallezo.maximo.notify.err.InformerSqlException
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.notify.util.db.queryRaw
import java.sql.SQLException
import psdi.mbo.Mbo
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet
import psdi.mbo.NonPersistentMboSet
import psdi.mbo.custapp.NonPersistentCustomMbo

abstract class QueueProcessorMonitorSet(ms: MboServerInterface) : NonPersistentMboSet(ms) {

    /**
     * Bound as the single ? parameter, so only rows whose category equals this value are loaded.
     */
    abstract val processorCategory: String

    override fun getMboInstance(ms: MboSet): Mbo = NonPersistentCustomMbo(ms)

    override fun init() {
        super.init()
        // Ordering by host, mxname and name sets the order in which rows are added to the set.
        val sql = """
                SELECT *
                FROM isqueueprocessorstate
                WHERE category = ?
                ORDER BY host, mxname, name
                """.trimIndent()
        try {
            DbConnectionManager.getInstance().queueConnection.queryRaw(sql, listOf(processorCategory)) { rs ->
                while (rs.next()) {
                    val mbo = add()
                    with(mbo) {
                        setValue("HOST", rs.getString("host"))
                        setValue("MXNAME", rs.getString("mxname"))
                        setValue("NAME", rs.getString("name"))
                        setValue("STATE", rs.getString("state"))
                        setValue("LASTUPDATED", rs.getTimestamp("lastupdated"))
                        setValue("TYPE", rs.getString("type"))
                    }
                }
            }
        } catch (e: SQLException) {
            // Any SQLException is rethrown wrapped, with the category named in the message.
            throw InformerSqlException("Failed to initialize $processorCategory monitor set", e)
        }
    }

}
