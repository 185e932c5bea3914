/*
 * Runs as a scheduled task that deletes processor-state rows older than a configured age, then
 * frees jobs still held by processors that no longer have a state row. The duration and unit
 * parameters become a cutoff date, older rows are deleted from isqueueprocessorstate, and the rows
 * that remain are read as category plus processor key. Holders on the notification, catalog and
 * push queues with no matching row have their jobs freed.
 */
package com.vallezo.maximo.notify.security

import com.vallezo.maximo.notify.push.PushQueueRepo
import com.vallezo.maximo.notify.queue.ProcessorKey
import com.vallezo.maximo.notify.queue.catalog.CatalogJobRepo
import com.vallezo.maximo.notify.queue.notification.NotificationJobRepo
import com.vallezo.maximo.notify.util.MaximoVersion
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.notify.util.map
import com.vallezo.maximo.notify.util.db.queryRaw
import java.util.Calendar
import psdi.app.system.CrontaskParamInfo
import psdi.server.SimpleCronTask

class MonitorCleanupCronTask : SimpleCronTask() {

    private val notificationJobRepo = NotificationJobRepo
    private val catalogJobRepo = CatalogJobRepo

    override fun getParameters(): Array<CrontaskParamInfo> = params

    override fun cronAction() {
        // ProcessorId is a data class, so its equality compares both the category and the key. The
        // set subtractions below rely on this to match job holders against state rows.
        data class ProcessorId(val category: String, val processorKey: ProcessorKey)

        val logger = cronTaskLogger

        try {
            // get the threshold past which an update will trigger cleanup
            val argDuration = getParamAsInt(OUTDATEDNESS_DURATION)
            val argUnitString = getParamAsString(OUTDATEDNESS_TIME_UNIT)

            // A missing or blank unit stops the run before anything is deleted. The run throws
            // only on system versions that handle cron exceptions and otherwise just returns.
            if (argUnitString == null || argUnitString.isBlank()) {
                val msg = "Invalid argument for $OUTDATEDNESS_TIME_UNIT: $argUnitString"
                logger.error(msg)
                if (MaximoVersion.systemVersion.handlesCronExceptions()) throw RuntimeException(msg)
                return
            }

            // argUnitString Cannot be null, and should be case-insensitive
            val unitStringCleaned = argUnitString.trim().uppercase().let { if (it.endsWith("S")) it else "${it}S" }
            val unitInt = when (unitStringCleaned) {
                "MINUTES" -> Calendar.MINUTE
                "HOURS" -> Calendar.HOUR
                "DAYS" -> Calendar.DAY_OF_YEAR
                "MONTHS" -> Calendar.MONTH
                "YEARS" -> Calendar.YEAR
                else -> {
                    val msg = "Invalid argument for $OUTDATEDNESS_TIME_UNIT: $argUnitString"
                    logger.error(msg)
                    if (MaximoVersion.systemVersion.handlesCronExceptions()) throw RuntimeException(msg)
                    return
                }
            }

            val c = Calendar.getInstance()
            // For example, a duration of 1 with HOURS at 10:00 gives a threshold of 09:00, so rows
            // last updated before 09:00 are deleted.
            c.add(unitInt, -1 * argDuration)
            val threshold = c.time

            // delete the records that are too old
            DbConnectionManager.getInstance()
                .queueConnection
                .executeUpdate(
                    "DELETE FROM isqueueprocessorstate " +
                    "WHERE lastupdated < ?",
                    listOf(threshold)
                )

            // get the updated list of processors
            val processors = DbConnectionManager.getInstance()
                .queueConnection
                .queryRaw("SELECT category, host, mxname, name FROM isqueueprocessorstate") { rs ->
                    rs.map {
                        // Null columns become empty strings, so a row with a null column matches a
                        // key built from empty strings.
                        val category = rs.getString("category") ?: ""
                        val host = rs.getString("host") ?: ""
                        val mxName = rs.getString("mxname") ?: ""
                        val name = rs.getString("name") ?: ""
                        ProcessorId(category, ProcessorKey(host, mxName, name))
                    }
                }

            // free any jobs belonging to processors that are no longer in the list
            val nProcessorsInQ = notificationJobRepo.allActiveJobHolders().map { ProcessorId("NOTIFICATION.Q", it) }
            (nProcessorsInQ - processors).forEach { (_, processorKey) -> notificationJobRepo.freeJobsFor(processorKey) }

            // Each holder is tagged with its queue's category before the subtraction. A holder is
            // kept only if a state row has exactly that category, such as CATALOG.Q, along with
            // the same host, mxname and name.
            val cProcessorsInQ = catalogJobRepo.allActiveJobHolders().map { ProcessorId("CATALOG.Q", it) }
            (cProcessorsInQ - processors).forEach { (_, processorKey) -> catalogJobRepo.freeJobsFor(processorKey) }

            val pProcessorsInQ = PushQueueRepo.allActiveJobHolders().map { ProcessorId("PUSH.Q", it) }
            (pProcessorsInQ - processors).forEach { (_, processorKey) -> PushQueueRepo.freeActiveJobsFor(processorKey) }
        }
        catch (e: Exception) {
            // Exceptions from reading parameters, the delete, the query and the freeing calls all
            // end up here. They are logged, and they are rethrown, wrapped, only when the system
            // version handles cron exceptions.
            logger.error("Failed to clean up old monitor records last updated more than 1 hour ago", e)
            if (MaximoVersion.systemVersion.handlesCronExceptions()) throw RuntimeException(e)
        }
    }

    companion object {

        private const val OUTDATEDNESS_DURATION: String = "outdatednessDuration"
        private const val OUTDATEDNESS_TIME_UNIT: String = "outdatednessUnit"

    }

    /**
     * These definitions are returned by getParameters. Their defaults of 1 and HOURS give a
     * one-hour cutoff when no values are configured.
     */
    private var params: Array<CrontaskParamInfo> = arrayOf(
        CrontaskParamInfo().apply {
            name = OUTDATEDNESS_DURATION
            setDescription("informer", "outdatednessDuration")
            default = 1.toString()
        },
        CrontaskParamInfo().apply {
            name = OUTDATEDNESS_TIME_UNIT
            setDescription("informer", "outdatednessUnit")
            default = "HOURS"
        }
    )

}
