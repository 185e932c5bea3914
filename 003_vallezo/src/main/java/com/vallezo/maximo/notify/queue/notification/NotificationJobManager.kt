/*
 * Routes notification jobs between callers and the job repository. Each enqueue overload skips a
 * job when findMatch reports an AVAILABLE match for the same profile, type and user or record.
 * Otherwise it adds the job and wakes the queue through the NOTIFY service. Processors claim jobs
 * by type, activate them, and then either delete them on completion or record an error. The free
 * methods release failed or active jobs and wake the queue again.
 */
package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.NotifyService
import com.vallezo.maximo.notify.err.toMXException
import com.vallezo.maximo.notify.queue.ProcessorKey
import com.vallezo.maximo.notify.util.NotifyConstants
import java.rmi.RemoteException
import java.sql.SQLException
import java.util.concurrent.TimeUnit
import psdi.server.MXServer
import psdi.util.MXException

object NotificationJobManager {
    /**
     * The lookup runs on first read. That read comes after addJob, so a lookup or wake failure is
     * reported as an MXException even though the job row was already added.
     */
    private val notifyService by lazy {
        val mxService = MXServer.getMXServer()
        mxService.lookup("NOTIFY") as NotifyService
    }

    private val jobRepo by lazy { NotificationJobRepo }

    @Throws(MXException::class)
    fun enqueue(job: JobSpecUserExpand) {
        runCatching {
            // Expansion jobs carry no record ID, so the profile ID and type alone decide whether
            // an AVAILABLE duplicate exists.
            if (!jobRepo.findMatch(job.notifyId, NotificationJob.NotificationJobType.USEREXPAND, NotificationJob.JobStatus.AVAILABLE)) {
                jobRepo.addJob(
                        NotificationJob(
                                jobType = NotificationJob.NotificationJobType.USEREXPAND,
                                notifyId = job.notifyId
                        )
                )
                notifyService.wakeQueue()
            }
            else {
                // The guard avoids building the message when debug logging is off; otherwise the
                // duplicate is skipped with no sign to the caller.
                if (logger.isDebugEnabled) {
                    val msg = runCatching { "Skipping queueing user expansion for Profile with ID ${job.notifyId} as an inactive expansion record already exists." }
                            .getOrElse { "(Unable to form error msg)" }
                    logger.debug(msg)
                }
            }
        }.onFailure { err -> throw err.toMXException("Queue Notification Invalidation Eval") }
    }

    @Throws(MXException::class)
    fun enqueue(job: JobSpecUserRefresh): Long? {
        // Returns addJob's new ID, or null when a matching refresh exists. The user ID is stored
        // in recordId.
        return runCatching {
            if (!jobRepo.findMatch(job.notifyId, NotificationJob.NotificationJobType.USERREFRESH, NotificationJob.JobStatus.AVAILABLE, job.notifyUserId)) {
                val id = jobRepo.addJob(
                        NotificationJob(
                                jobType = NotificationJob.NotificationJobType.USERREFRESH,
                                notifyId = job.notifyId,
                                recordId = job.notifyUserId
                        )
                )
                notifyService.wakeQueue()
                id
            } else {
                if (logger.isDebugEnabled) {
                    val msg = runCatching { "Skipping queueing user refresh for Profile with ID ${job.notifyId} as an inactive user refresh record already exists." }
                            .getOrElse { "(Unable to form error msg)" }
                    logger.debug(msg)
                }
                null
            }
        }.fold(onSuccess = { it }, onFailure = { err -> throw err.toMXException("Queue Notification User Eval") })
    }

    /**
     * Adds an errored refresh job with no duplicate check and no queue wake, and repository
     * exceptions propagate unconverted. The job keeps the default AVAILABLE status and errorCount
     * 0, with inError set.
     */
    fun enqueueError(job: JobSpecUserRefresh, errorMessage: String): Long? {
        return jobRepo.addJob(
                NotificationJob(
                        jobType = NotificationJob.NotificationJobType.USERREFRESH,
                        notifyId = job.notifyId,
                        recordId = job.notifyUserId,
                        inError = true,
                        lastErrorMsg = errorMessage
                )
        )
    }

    @Throws(MXException::class)
    fun enqueue(job: JobSpecNotificationEval): Long? {
        return runCatching {
            // Matching uses profile plus record ID, so repeated evaluations of one record yield
            // one job while it stays AVAILABLE.
            if (!jobRepo.findMatch(job.notifyId, NotificationJob.NotificationJobType.RECORD, NotificationJob.JobStatus.AVAILABLE, job.recordId)) {

                val id = jobRepo.addJob(
                        NotificationJob(
                                jobType = NotificationJob.NotificationJobType.RECORD,
                                notifyId = job.notifyId,
                                recordId = job.recordId
                        )
                )
                notifyService.wakeQueue()
                id
            } else {
                if (logger.isDebugEnabled) {
                    val msg = runCatching { "Skipping queueing Notification evaluation for Profile with ID ${job.notifyId} and record ID ${job.recordId} as an equivalent job is already in the queue and inactive." }
                            .getOrElse { "(Unable to form error msg)" }
                    logger.debug(msg)
                }
                null
            }
        }.fold(
                onSuccess = { it },
                onFailure = { err -> throw err.toMXException("Queue Notification Record Eval") }
        )
    }

    private val logger = NotifyConstants.INFORMER_NRQP_LOGGER

    @Throws(RemoteException::class, SQLException::class)
    fun queueCounts(): NotificationJobRepo.QueueStateData = jobRepo.queueCounts()

    fun freeJobsForProcessor(processorKey: ProcessorKey) {
        jobRepo.freeJobsFor(processorKey)
    }

    @Throws(SQLException::class)
    fun claimJobs(processorKey: ProcessorKey, processorType: BulkByThreadProcessor.ProcessorType): List<NotificationJob> {
        // The when is exhaustive over ProcessorType, so a new processor type will not compile
        // until it is mapped here and below.
        val jobType = when (processorType) {
            BulkByThreadProcessor.ProcessorType.USEREXPAND -> NotificationJob.NotificationJobType.USEREXPAND
            BulkByThreadProcessor.ProcessorType.USERREFRESH -> NotificationJob.NotificationJobType.USERREFRESH
            BulkByThreadProcessor.ProcessorType.NOTIFICATION -> NotificationJob.NotificationJobType.RECORD
        }

        // Claim size: the user processors take one job at a time, and the notification processor
        // takes up to ten.
        val count = when (processorType) {
            BulkByThreadProcessor.ProcessorType.USEREXPAND -> 1
            BulkByThreadProcessor.ProcessorType.USERREFRESH -> 1
            BulkByThreadProcessor.ProcessorType.NOTIFICATION -> 10
        }

        return jobRepo.claimJobs(processorKey, jobType, count)
    }

    fun reportError(processorKey: ProcessorKey, job: NotificationJob, e: Exception) {
        // A null message falls back to the class name; for example, a bare NullPointerException is
        // recorded as java.lang.NullPointerException.
        jobRepo.reportError(job, e.message ?: e.javaClass.name)
    }

    fun activateJob(key: ProcessorKey, job: NotificationJob): Boolean = jobRepo.activateJob(key, job)

    fun reportJobCompletion(key: ProcessorKey, job: NotificationJob) {
        // Completion deletes the job, so finished work leaves no queue row.
        jobRepo.deleteJob(job)
    }

    @Throws(MXException::class)
    fun freeJobsInError() {
        // The wake follows the free so released jobs get picked up. If freeing throws, no wake
        // happens.
        runCatching { jobRepo.freeJobsInError(); notifyService.wakeQueue() }
                .onFailure { err -> throw err.toMXException("\"Free Failed Notification Jobs\"") }
    }

    @Throws(MXException::class)
    fun freeJobsActive() {
        runCatching { jobRepo.freeJobsActive(); notifyService.wakeQueue() }
                .onFailure { err -> throw err.toMXException("\"Free Active Notification Jobs\"") }
    }

    fun startUp() {
        NotificationJobConfig.notificationJobQueueProcessor.startup()
    }

    @Throws(RemoteException::class)
    fun wakeQueue() {
        // Calls the processor directly, unlike enqueue, which wakes through the NOTIFY service.
        NotificationJobConfig.notificationJobQueueProcessor.process()
    }

    @Throws(MXException::class, RemoteException::class)
    fun shutDown(maxTime: Long, timeUnit: TimeUnit) {
        NotificationJobConfig.notificationJobQueueProcessor.shutdown()
    }
}
