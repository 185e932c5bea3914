/*
 * Scheduled job that deletes command history rows older than a configurable number of days,
 * keeping only rows whose inexecution column matches the SUCCEEDED status value in the delete
 * filter. The framework reads the single RetentionPeriod parameter, default 30, through
 * getParameters. cronAction turns that parameter into a cutoff date and passes it to
 * deleteIteratively on the Maximo connection.
 */
package com.vallezo.maximo.notify.util

import com.vallezo.maximo.notify.commands.CommandUtilities
import com.vallezo.maximo.notify.util.db.deleteIteratively
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import java.util.Calendar
import psdi.app.system.CrontaskParamInfo
import psdi.server.SimpleCronTask

class CommandHistoryPurgeCronTask : SimpleCronTask() {
	private val logger = cronTaskLogger
	private val RETENTION_PERIOD: String = "RetentionPeriod"

	private val params = arrayOf(CrontaskParamInfo().apply {
		name = RETENTION_PERIOD
		setDescription("informer", "retentionPeriodDays")
		default = 30.toString()
	})

	override fun cronAction() {
		logger.info("Purging expired Informer command history data.")

		try {
			val retPeriod: Int = getParamAsInt(RETENTION_PERIOD)

			// The cutoff is now minus the retention days, at the current time of day; with 30
			// days, a run on day 100 of the year removes rows dated before day 70.
			val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, retPeriod * -1) }
			DbConnectionManager.getInstance().getMaximoConnection().deleteIteratively("iscommandhistory", "commandhistoryid", "executiondate < ? and inexecution = ?", arrayOf(c.time, CommandUtilities.ExecutionStatus.SUCCEEDED.value))
		} catch (e: Exception) {
			logger.error("An error occurred while purging command history; " + e.message)

			// Errors are always logged but rethrown only when handlesCronExceptions is true;
			// otherwise the run ends quietly.
			if(MaximoVersion.systemVersion.handlesCronExceptions()) {
				throw RuntimeException(e)
			}
		}
	}

	override fun getParameters(): Array<CrontaskParamInfo>  = params
}
