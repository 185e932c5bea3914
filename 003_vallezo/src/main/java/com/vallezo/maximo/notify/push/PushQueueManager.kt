package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.err.toMXException
import psdi.util.MXException
import java.util.concurrent.TimeUnit

object PushQueueManager {

    // the queue processor category
    const val PROCESSOR_CATEGORY_PUSHQ = "PUSH.Q"

    @JvmStatic
    val instance: PushQueueManager
        get() = this

    /**
     * Types of push queue job
     */
    enum class PushType {
        BLOCK, NOTIFICATION, INSTRUMENTATION, LOG, WIPE, TEST, SCREENSHOT, LOG_LEVEL, ERROR_RESOLVED, CATALOG, TOPIC_REG, TOPIC_UNREG
    }

    /**
     * The four catalog fields that topic jobs carry, without the device id.
     */
    data class TopicDetails (
        val profileName: String,
        val catalogName: String,
        val partitionName: String?,
        val langCode: String
    )

    // use this to shut down the queue processor
    fun shutDown(maxTime: Long, timeUnit: TimeUnit) {
        PushJobConfig.pushQueueProcessor.shutdown()
    }

    private val pushQueueRepo = PushQueueRepo

    fun startUp(){
        //init the processor
        PushJobConfig.pushQueueProcessor.startup()
    }

    /**
     * Add a push queue item and initiate the processing of the queue
     */
    @Throws(MXException::class)
    fun addQueuedItem(pushQueueJob: PushQueueJob) {
        // The job is stored before processing is started, so the processor can find it. If storing
        // throws, process() is never called. If process() throws, the stored job stays in the
        // repo.
        try {

            //put in the repo
            pushQueueRepo.add(pushQueueJob)

            // initiate processing
            PushJobConfig.pushQueueProcessor.process()

        } catch (e: Exception) {
            // Any exception from either step reaches callers as an MXException labelled "Create
            // push job".
            throw e.toMXException("Create push job")
        }
    }

    /**
     * Convenience method to create a PushQueueJob and add to the queue
     */
    @Throws(MXException::class)
    fun addQueuedItem(pushDeviceId: Long, pushType: PushType) {
        // Profile and catalog fields stay null, so this overload suits types that need only a
        // device.
        addQueuedItem(PushQueueJob.generalJob(pushDeviceId, pushType))
    }

    /**
     * Convenience method to create a Notification type job and add to the queue
     */
    @Throws(MXException::class)
    fun addQueuedItemForNotification(pushDeviceId: Long, profileName: String) {
        addQueuedItem(PushQueueJob.notificationJob(pushDeviceId, profileName))
    }

    /**
     * Convenience method to create a Catalog type job and add to the queue
     */
    @Throws(MXException::class)
    fun addQueuedItemForCatalog(pushDeviceId: Long?,
                                profileName: String,
                                catalogName: String,
                                partitionName: String?,
                                langCode: String) {
        // The device id may be null here, as catalogJob allows.
        addQueuedItem(PushQueueJob.catalogJob(pushDeviceId,
                                              profileName,
                                              catalogName,
                                              partitionName,
                                              langCode))
    }

    /**
     * Convenience method to create a catalog topic registration type job and add to the queue
     */
    @Throws(MXException::class)
    fun addQueuedItemForTopicReg(pushDeviceId: Long,
                                profileName: String,
                                catalogName: String,
                                partitionName: String?,
                                langCode: String) {
        addQueuedItem(PushQueueJob.topicRegJob(pushDeviceId,
            profileName,
            catalogName,
            partitionName,
            langCode))
    }

    /**
     * Convenience method to create a catalog topic unregistration type job and add to the queue
     */
    @Throws(MXException::class)
    fun addQueuedItemForTopicUnreg(pushDeviceId: Long,
                                 profileName: String,
                                 catalogName: String,
                                 partitionName: String?,
                                 langCode: String) {
        addQueuedItem(PushQueueJob.topicUnregJob(pushDeviceId,
            profileName,
            catalogName,
            partitionName,
            langCode))
    }

}
