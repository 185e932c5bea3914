/*
 * Scheduled job that deletes file transfer fragment rows created before a cutoff of
 * RetentionPeriod days ago, seven by default. cronAction first parses the parameter and stops
 * early if parsing fails. It then turns the cutoff into a SQL date expression and runs a raw
 * DELETE through DataUtils.
 */
package com.vallezo.maximo.notify.util

import com.vallezo.maximo.notify.util.db.DataUtils
import java.util.Calendar
import psdi.app.system.CrontaskParamInfo
import psdi.mbo.SqlFormat
import psdi.server.SimpleCronTask

class FileTransferPurgeCronTask : SimpleCronTask() {
	companion object {
		const val RETENTION_PERIOD = "RetentionPeriod"

		private val params = arrayOf(CrontaskParamInfo().apply {
			name = RETENTION_PERIOD
			setDescription("informer", "retentionPeriod")
			default = 7.toString()
		})
	}

	override fun cronAction() {
		cronTaskLogger.info("Initializing the Informer file transfer purge cron task")

		super.init()

		val retPeriod: Int

		try {
			retPeriod = getParamAsInt(RETENTION_PERIOD)
		} catch(e: Exception) {
			val errMsg = "RetentionPeriod parameter could not be parsed"
			cronTaskLogger.error(errMsg, e)

			if(MaximoVersion.systemVersion.handlesCronExceptions()) {
				throw RuntimeException(errMsg, e)
			}

			// Without a parsed period there is no cutoff, so the run ends here whenever the
			// exception is not rethrown.
			return
		}

		try {
			val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, (retPeriod * -1)) }
			// SqlFormat renders the cutoff as a database date expression, which is placed straight
			// into the statement text.
			val thresholdDate = SqlFormat.getDateFunction(c.time)

			cronTaskLogger.info("Purging expired Informer file transfer before $thresholdDate")

			DataUtils.systemRawCUD("DELETE isfilefragment where createdate < ${thresholdDate}")
		} catch (e: Exception) {
			val errMsg = "An error occurred while purging file transfer fragments; ${e.message}"
			cronTaskLogger.error(errMsg, e)

			// Same rule as above: the failure is rethrown only on versions that handle cron
			// exceptions.
			if(MaximoVersion.systemVersion.handlesCronExceptions()) {
				throw RuntimeException(errMsg, e)
			}
		}
	}

	override fun getParameters(): Array<CrontaskParamInfo> {
		return params
	}
}
