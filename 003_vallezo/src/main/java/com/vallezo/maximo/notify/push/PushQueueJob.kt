package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.push.PushQueueManager.PushType

/**
 * One queued push job. Only type has no default, so every job names a PushType. The factories
 * below never set queueId, errorCount, the trigger fields or trackingId, so these keep 0, 0 and
 * null.
 */
data class PushQueueJob (
    val queueId: Long        = 0L,
    val type: PushType,
    val pushDeviceId: Long?  = null,
    val profileName: String? = null,
    val catalogName: String? = null,
    val partitionName: String? = null,
    val langCode: String?    = null,
    val errorCount : Int     = 0,
    val triggerObjectName: String? = null,
    val triggerObjectId: Long? = null,
    val trackingId: Long? = null
) {

    companion object {

        /**
         * Factory method to return a PushQueueJob for a catalog
         *
         * @param pushDeviceId the id of the device that needs to receive the catalog
         * @param profileName the name of the profile that the catalog belongs to
         * @param catalogName the name of the catalog
         * @param partitionName the name of the partition
         * @param langCode The language code
         */
        fun catalogJob(pushDeviceId: Long?,
                       profileName: String,
                       catalogName: String,
                       partitionName: String?,
                       langCode: String): PushQueueJob {
            // This is the only factory that accepts a null pushDeviceId. In all of them,
            // partitionName is the only catalog field that may be null.
            return PushQueueJob(
                type = PushType.CATALOG,
                pushDeviceId = pushDeviceId,
                profileName = profileName,
                catalogName = catalogName,
                partitionName = partitionName,
                langCode = langCode
            )
        }

        /**
         * Factory method to return a PushQueueJob for push notifications
         *
         * @param pushDeviceId the device that needs to be notified
         * @param profileName the name of the profile that the notification is being sent for
         */
        fun notificationJob(pushDeviceId: Long,
                            profileName: String): PushQueueJob {
            // Only device and profile are set; catalog, partition and language stay null.
            return PushQueueJob(
                type = PushType.NOTIFICATION,
                pushDeviceId = pushDeviceId,
                profileName = profileName)
        }

        /**
         * Factory method to return a basic PushQueueJob for a given device and type - typically not used
         * for CATALOG and NOTIFICATION operations as there is catalog specific details that need to
         * be provided.
         *
         * @param pushDeviceId The id of the device that needs to be contacted
         * @param pushType The type of job that needs to be performed
         */
        fun generalJob(pushDeviceId: Long, pushType: PushType): PushQueueJob {
            // Only device and type are set, so profile, catalog, partition and language stay null
            // whatever pushType is passed.
            return PushQueueJob(
                type = pushType,
                pushDeviceId = pushDeviceId
            )
        }

        /**
         * Factory method to return a PushQueueJob for catalog topic registration
         *
         * @param pushDeviceId the id of the device that needs to receive the catalog
         * @param profileName the name of the profile that the catalog belongs to
         * @param catalogName the name of the catalog
         * @param partitionName the name of the partition
         * @param langCode The language code
         */
        fun topicRegJob(pushDeviceId: Long,
                       profileName: String,
                       catalogName: String,
                       partitionName: String?,
                       langCode: String): PushQueueJob {
            // Same fields as catalogJob, except that the device id is required. Keep this,
            // topicUnregJob and catalogJob in step when adding a field.
            return PushQueueJob(
                type = PushType.TOPIC_REG,
                pushDeviceId = pushDeviceId,
                profileName = profileName,
                catalogName = catalogName,
                partitionName = partitionName,
                langCode = langCode
            )
        }

        /**
         * Factory method to return a PushQueueJob for catalog topic unregistration
         *
         * @param pushDeviceId the id of the device that needs to receive the catalog
         * @param profileName the name of the profile that the catalog belongs to
         * @param catalogName the name of the catalog
         * @param partitionName the name of the partition
         * @param langCode The language code
         */
        fun topicUnregJob(pushDeviceId: Long,
                        profileName: String,
                        catalogName: String,
                        partitionName: String?,
                        langCode: String): PushQueueJob {
            // Differs from topicRegJob only in the type, so a job with identical fields can undo a
            // registration.
            return PushQueueJob(
                type = PushType.TOPIC_UNREG,
                pushDeviceId = pushDeviceId,
                profileName = profileName,
                catalogName = catalogName,
                partitionName = partitionName,
                langCode = langCode
            )
        }
    }
}
