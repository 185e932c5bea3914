/*
 * Carries out one queued push job. evaluate loads the job's ISPUSHDEVICE record as the system user
 * and calls the device push method that matches the job type. If the job has no device id, or the
 * lookup reports no device, catalog jobs fall back to doFullCatalogPush, which pushes through each
 * registration of the notification that has devices. Other job types only log a warning in that
 * case.
 */
package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.PushDevice
import com.vallezo.maximo.notify.PushReg
import com.vallezo.maximo.notify.util.InformerTracking
import com.vallezo.maximo.notify.util.MboUtil
import com.vallezo.maximo.notify.util.asSequence
import com.vallezo.maximo.notify.util.getNewMboSet
import com.vallezo.maximo.notify.util.use
import psdi.mbo.MboRemote
import psdi.mbo.SqlFormat
import psdi.security.UserInfo
import psdi.server.MXServer
import psdi.util.logging.MXLogger

class PushJobQueueEvaluator(private val logger: MXLogger) {

    fun evaluate(job: PushQueueJob) {

        // Null and non-positive tracking ids become null, so a job with trackingId 0 records no
        // tracking and passes null to the device.
        val trackingId: Long? = if (job.trackingId != null && job.trackingId!! > 0) job.trackingId else null

        // Look up the device and push the message to it.
        val sysUserInfo = MXServer.getMXServer().systemUserInfo
        // A null pushDeviceId short-circuits to false without a lookup; otherwise the Boolean from
        // visitSingleMbo decides whether the fallback below runs.
        val hasDevice = job.pushDeviceId != null && MboUtil.visitSingleMbo(sysUserInfo, "ISPUSHDEVICE", job.pushDeviceId!!) {

            mbo: MboRemote ->
            val device = mbo as PushDevice

            when (job.type) {
                PushQueueManager.PushType.BLOCK -> {
                    // Tracking is marked sent before the device call and only for a positive
                    // tracking id; every tracked branch below keeps this order.
                    if (trackingId != null) InformerTracking.pushSent(trackingId)
                    device.pushBlockRequest(trackingId)
                }
                PushQueueManager.PushType.CATALOG ->  {
                    if (trackingId != null) InformerTracking.pushSent(trackingId)
                    // profileName, catalogName and langCode must be set or the !! throws
                    // NullPointerException; partitionName may be null.
                    device.sendCatalogPush(job.profileName!!, job.catalogName!!, job.langCode!!, job.partitionName, trackingId)
                }

                PushQueueManager.PushType.INSTRUMENTATION -> {
                    if (trackingId != null) InformerTracking.pushSent(trackingId)
                    device.pushInstrumentRequest(trackingId)
                }

                PushQueueManager.PushType.LOG -> {
                    if (trackingId != null) InformerTracking.pushSent(trackingId)
                    device.pushLogRequest(trackingId)
                }
                PushQueueManager.PushType.LOG_LEVEL -> {
                    if (trackingId != null) InformerTracking.pushSent(trackingId)
                    device.pushLogLevelRequest(trackingId)
                }

                PushQueueManager.PushType.NOTIFICATION -> {
                    if (job.triggerObjectName != null) {
                        // The trigger record is loaded and handed to the push; triggerObjectId
                        // must be set whenever triggerObjectName is. Tracking and the push run
                        // inside the visitor block, so they happen only when the block is invoked.
                        MboUtil.visitSingleMbo(
                            sysUserInfo,
                            job.triggerObjectName!!,
                            job.triggerObjectId!!) {
                            if (trackingId != null) InformerTracking.pushSent(trackingId)
                            device.sendNotificationPush(it, job.profileName, trackingId)
                        }
                    } else {
                        // Without a trigger object the notification is sent with a null record.
                        if (trackingId != null) InformerTracking.pushSent(trackingId)
                        device.sendNotificationPush(null, job.profileName, trackingId)
                    }
                }

                PushQueueManager.PushType.SCREENSHOT -> {
                    if (trackingId != null) InformerTracking.pushSent(trackingId)
                    device.pushScreenShotRequest(trackingId)
                }

                PushQueueManager.PushType.TEST -> {
                    if (trackingId != null) InformerTracking.pushSent(trackingId)
                    device.pushTestMessage(trackingId)
                }
                PushQueueManager.PushType.WIPE -> {
                    if (trackingId != null) InformerTracking.pushSent(trackingId)
                    device.pushWipeRequest(trackingId)
                }
                PushQueueManager.PushType.ERROR_RESOLVED -> {
                    if (trackingId != null) InformerTracking.pushSent(trackingId)
                    device.pushErrorResolved(trackingId)
                }

                // Topic registration jobs record no tracking and pass no tracking id; catalogName
                // is required and partitionName may be null.
                PushQueueManager.PushType.TOPIC_REG -> {
                    device.pushTopicRegistration(job.catalogName!!, job.partitionName)
                }
                PushQueueManager.PushType.TOPIC_UNREG -> {
                    device.pushTopicUnregistration(job.catalogName!!, job.partitionName)
                }

                else -> { /* do nothing */ }
            }


        }

        if (!hasDevice) {
            // With no device only catalog jobs have a fallback, because a catalog is pushed to
            // every registration of the notification.
            if (job.type == PushQueueManager.PushType.CATALOG) {
                // No device found: push the catalog through every registration of the notification.
                doFullCatalogPush(sysUserInfo, job.profileName!!, job.catalogName!!, job.partitionName, job.langCode!!, trackingId)
            } else {
                // The message names the job's device id, which prints as null when the job had
                // none.
                logger.warn("Unable to push message to device id  " + job.pushDeviceId + ", device not found.")
            }
        }

    }

    /**
     * The evaluator passes the job's profileName as notifynum, and it is matched against
     * ISNOTIFY.NOTIFYNUM.
     */
    private fun doFullCatalogPush(userInfo: UserInfo,
                                  notifynum: String,
                                  catalogName: String,
                                  partitionName: String?,
                                  langCode: String,
                                  trackingId: Long?) {

        val mboSet = getNewMboSet("ISPUSHREG", userInfo = userInfo, discardable = true)

        // Get apps that work with this notification:

        mboSet.use {
            with(it) {
                // The notification number is bound as parameter :1, typed by the ISNOTIFY
                // NOTIFYNUM attribute, so it is not pasted into the SQL text.
                val notifyNumWhere = SqlFormat("NOTIFYID IN (SELECT NOTIFYID FROM ISNOTIFY WHERE NOTIFYNUM = :1)")
                notifyNumWhere.setObject(1, "ISNOTIFY", "NOTIFYNUM", notifynum)
                setWhere(notifyNumWhere.format())
                // reset follows setWhere so the set is read again under the new filter before it
                // is iterated.
                reset()
            }

            it.asSequence().forEach { pushReg ->
                val deviceCount = pushReg.getMboSet("DEVICE").count()
                // Registrations with no related devices are skipped. For example, a count of 0
                // skips the push and a count of 2 sends one catalog push through the provider.
                if (deviceCount > 0) {
                    // PushRegistry picks the provider for this registration, and pushCatalog
                    // receives the same tracking id the job carried.
                    PushRegistry.getPushProvider(pushReg as PushReg).pushCatalog(notifynum, catalogName, partitionName,langCode, trackingId)
                }
            }
        }
    }

}
