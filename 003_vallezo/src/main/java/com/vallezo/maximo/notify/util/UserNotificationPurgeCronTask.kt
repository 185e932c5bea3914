/*
 * Scheduled task that deletes inactive user notification rows whose `lastupdate` is older than a
 * configurable number of days. The retention period is re-read from the task parameter on each
 * run. If parsing fails, the previous value is kept. Any failure is logged, and it is rethrown
 * only when the running system version handles cron exceptions.
 */
package com.vallezo.maximo.notify.util

import com.vallezo.maximo.notify.util.db.DataUtils
import java.util.Calendar
import psdi.app.system.CrontaskParamInfo
import psdi.mbo.SqlFormat
import psdi.server.SimpleCronTask

class UserNotificationPurgeCronTask: SimpleCronTask() {
    companion object {
        const val RETENTION_PERIOD = "RetentionPeriod"

    }
    val params: Array<CrontaskParamInfo>
    /**
     * Starts at 90, which also becomes the parameter default in `init`. It then keeps the last
     * successfully parsed value across runs as the fallback.
     */
    private var retPeriod: Int = 90
    init {
        params = arrayOf(
            CrontaskParamInfo().apply {
            name = RETENTION_PERIOD
            setDescription("informer", "retentionPeriodDays")
            default = retPeriod.toString()
        })
    }

    override fun cronAction() {
        val logger = cronTaskLogger
        logger.info("Purging deactivated Informer user notification data.")
        try {
            try {
                retPeriod = getParamAsInt(RETENTION_PERIOD)
            } catch (e: Exception) {
                logger.warn(
                    ("Error parsing retention period value, using last valid or default of "
                            + retPeriod + ' '
                            + (if (retPeriod > 1) "days" else "day") + '.'))
                logger.warn(e.message)
            }
            val cal = Calendar.getInstance()
            // The cutoff is the current time minus `retPeriod` days with the time of day kept; 90
            // gives the moment 90 days ago.
            cal.add(Calendar.DAY_OF_YEAR, -1 * retPeriod)
            val date = SqlFormat.getDateFunction(cal.time)
            DataUtils.rawCUD(runasUserInfo, "DELETE FROM isusernotification WHERE active = 0 AND lastupdate < $date")
        } catch (e: Exception) {
            logger.error("An error occurred while purging user notification", e)
            if (MaximoVersion.systemVersion.handlesCronExceptions()) {
                throw e
            }
        }
    }

    override fun getParameters() : Array<CrontaskParamInfo> {
        return params
    }

}
