/*
 * Predicate used to drop MBO names whose underlying table is not marked for rowstamps; it checks
 * maxtable through the given connection and logs a warning for each name it rejects.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.queryForExists
import java.sql.Connection
import psdi.mbo.MaximoDD

/**
 * Returns true for MBOs that lack a rowstamp, so they can be removed from the set of relevant MBOs.
 */
internal class CollectCatalogInfoRowstampFilter(
    private val maximoDD: MaximoDD,
    private val conn: Connection,
    private val ctx: CatalogRowstampEvaluatorCronTask.OperationContext
) : (String) -> Boolean {
    override fun invoke(mboName: String): Boolean {
        val mboSetInfo = maximoDD.getMboSetInfo(mboName)
        // The check matches maxtable.tablename against the entity name from the data dictionary
        // rather than the MBO name received.
        val hasRowStamp = conn.queryForExists(
            "SELECT 1 FROM maxtable WHERE tablename = ? AND addrowstamp = 1",
            listOf(mboSetInfo.entityName)
        )

        if (hasRowStamp.not()) {
            val logger = ctx.logger
            if (logger.isWarnEnabled) {
                // Building the message is guarded so that a failure reading the set info name
                // still logs a fallback text instead of throwing.
                val msg = runCatching {
                    "MBO ${mboSetInfo.name} does not have a rowstamp and will be skipped"
                }.getOrDefault("(Unable to form error msg)")
                logger.warn(msg)
            }
        }
        return hasRowStamp.not()
    }
}
