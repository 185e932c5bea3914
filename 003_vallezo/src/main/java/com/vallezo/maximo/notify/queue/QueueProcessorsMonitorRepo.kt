package com.vallezo.maximo.notify.queue

import com.vallezo.maximo.notify.util.db.DbConnectionAccessor
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.notify.util.queryForInt

/**
 * This object contains an interface for data storage operations related to queue processor monitoring.
 */
object QueueProcessorsMonitorRepo {

    /** Returns a database connection accessor for queue operations. */
    val dbAccessor: DbConnectionAccessor
        get() = DbConnectionManager.getInstance().queueConnection

    /**
     * Fetches the count of queue processors that match the given category and type.
     * @param processorsCategory The category of the processors.
     * @param processorsType The type of the processors.
     * @return The count of matching queue processors. This value defaults to 0 if the query yields no value.
     */
    fun getProcessorsCount(processorsCategory: String, processorsType: String): Int {
        // Query to fetch the processor count, where the category and type are bound to the input parameters
        return dbAccessor.useConn { conn ->
            conn.queryForInt(
                """
                SELECT COUNT(1) FROM isqueueprocessorstate
                WHERE category = ? AND type = ?
            """.trimIndent(),
                listOf(processorsCategory, processorsType)
            )
        } ?: 0
    }
}
