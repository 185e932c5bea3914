/*
 * Holds one queued notification job: its type, target profile, optional record, lock status and
 * error details, plus nested enums for job type priority and status.
 */
package com.vallezo.maximo.notify.queue.notification

data class NotificationJob(
        val jobId: Long = 0L,
        val jobType: NotificationJobType,
        val notifyId: Long,
        val jobStatus: JobStatus = JobStatus.AVAILABLE,
        val errorCount: Int? = 0,
        val recordId: Long? = null,
        val inError: Boolean = false,
        val lastErrorMsg: String? = null
)
{
    enum class NotificationJobType(val priority: Int) {
        USEREXPAND(100),
        USERREFRESH(200),
        RECORD(300)
    }

    enum class JobStatus {
        AVAILABLE,
        LOCKED,
        ACTIVE,
        ERROR
    }
}
