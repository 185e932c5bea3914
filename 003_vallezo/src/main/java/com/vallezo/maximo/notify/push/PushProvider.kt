package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.util.MboUtil
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.debugLazy
import com.vallezo.maximo.notify.util.errorLazy
import com.vallezo.maximo.notify.util.getNewMboSet
import com.vallezo.maximo.notify.util.infoLazy
import com.vallezo.maximo.notify.util.sqlFormat
import com.vallezo.maximo.notify.util.toGenericLogger
import com.vallezo.maximo.notify.util.use
import com.vallezo.maximo.notify.util.warnLazy
import com.vallezo.push.Identification
import com.vallezo.push.message.Message
import com.vallezo.push.message.MessageType
import com.vallezo.push.message.PushPayload
import com.vallezo.push.message.PushPayloadCatalog
import com.vallezo.push.message.PushTargets
import com.vallezo.push.message.PushUserNotification
import com.vallezo.push.message.TargetType
import com.vallezo.push.message.TopicRegMessage
import psdi.mbo.SqlFormat
import psdi.server.MXServer

/**
 * This object allows communication with the push notification relay.
 */
class PushProvider(val api: IPushService, val pushRegId: Long, val appName: String, val useSandbox: Boolean?) {
    private val logger = NotifyConstants.INFORMER_LOGGER.toGenericLogger()
    /**
     * Method called to send a user notification to a specific phone
     *
     * @param authToken authenticaiton token to use for delivery of message
     * @param pushNotification user notification object
     * @param dataPayload payload message
     */
    fun pushNotificationUpdate(authToken:String, pushNotification:PushUserNotification?, dataPayload: PushPayload) {
        val target = PushTargets.targetDevice(authToken)

        val msg = Message(appName, pushNotification, api.channel, useSandbox, dataPayload, target)

        sendMessage(msg)
    }

    fun pushCatalog(profileName:String, catalogName:String, partitionName:String?, langCode:String?, trackingId: Long?) {
        // The topic must match what devices subscribed to through topicSubscribe, so any change to
        // buildTopic changes the delivery audience.
        val topic = buildTopic(profileName, catalogName, partitionName)
        val target = PushTargets.targetTopic(topic)

        val catalog = PushPayloadCatalog(catalogName, partitionName, langCode)
        val dataPayload = PushPayload(MessageType.TYPE_CATALOG, profileName, catalog, trackingId, false)

        // Catalog pushes carry no user-visible notification, only the data payload, and go to
        // every subscriber of the topic.
        val msg = Message(appName, null, api.channel, useSandbox, dataPayload, target)

        sendMessage(msg)
    }

    /**
     * Method to send a test notification
     * @param authToken authentication token to use for delivery of message
     * @param message message to display to user
     * @param msgCount number of messages waiting for user
     * @param sound sound file name to play during receipt
     * @param trackingId tracking ID to use for tracking receipt completion
     */
    fun pushTestMessage(authToken: String, message: String?, msgCount: Int, sound:String?, trackingId: Long?) {
        val notify = PushUserNotification(sound, message, msgCount)
        val target = PushTargets.targetDevice(authToken)

        // A test payload carries only its type and the tracking ID, and the visible text, count
        // and sound travel in the notification.
        val dataPayload = PushPayload(MessageType.TYPE_TEST, null,null, trackingId, null)

        val msg = Message(appName, notify, api.channel, useSandbox, dataPayload, target)

        sendMessage(msg)
    }

    /**
     * Private method used to send a message to the receiving device
     *
     * @param authToken authentication token to use for delivery of message
     * @param type signal type
     * @param trackingId tracking ID to use for tracking completed receipt
     */
    private fun pushSignal(authToken:String, type:MessageType, trackingId: Long?) {
        val dataPayload = PushPayload(type, null,null, trackingId, null)
        // Signals carry no user-visible notification. The device receives only the signal type and
        // tracking ID.
        val msg = Message(appName, null, api.channel, useSandbox, dataPayload, PushTargets.targetDevice(authToken))

        sendMessage(msg)
    }

    /**
     * Method to send a raw message down to mobile device. Please note that an attempt will be made to detect invalid device IDs
     */
    private fun sendMessage(msg: Message) {
        val feedback = api.sendMessage(msg)

        feedback.results.forEach { result ->
            if (!result.accepted) {
                // A device rejection whose token also appears in invalidTokens is logged at info
                // because the purge below removes it. Every other rejection is logged as a
                // warning. Accepted results are not logged.
                if (result.type == TargetType.DEVICE && feedback.invalidTokens.contains(result.target)) {
                    logger.infoLazy {"Token ${result.target} is invalid or expired, and will be purged: $result"}
                } else {
                    logger.warnLazy {"Error received from push relay: $result"}
                }
            }
        }

        feedback.invalidTokens.forEach { deviceToken ->
            logger.debugLazy {"Purging device token $deviceToken"}
            // Each invalid token starts its own visit of every ISPUSHDEVICE row under this
            // pushRegId, and only rows whose TOKEN matches that token exactly are deleted.
            MboUtil.visitMbos(MXServer.getMXServer().systemUserInfo, "ISPUSHDEVICE", SqlFormat("pushregid = :1").apply { setLong(1, pushRegId) }.format()) { pushDevice ->
                if (pushDevice.getString("TOKEN").equals(deviceToken)) {
                    pushDevice.delete()
                }
            }
        }
    }

    /**
     * Method to register a user to receive notifications.
     *
     * @param identification The user to register to receive push notifications
     */
    fun registerIdentifications(identification: Identification) {
        api.registerIdentifications(identification)
    }

    /**
     * Method to register a set of users (by ID) as wanting to receive notifications for broadcast requests
     * @param topic the topic to subscribe to
     * @param regIds registration IDs to subscribe to topic
     */
    fun topicSubscribe(topic:String, regIds:List<String>) {
        val feedback = api.subscribeToTopic(TopicRegMessage(api.channel, useSandbox, appName, topic, regIds))

        feedback.errors.forEach { error ->
            logger.infoLazy {"Push notification broadcasting registration for device: ${error.regId} was unsuccessful. Cause: ${error.reason}"}
        }

        // Invalid tokens are discarded before the error check, so those deletions still happen
        // when the call goes on to throw.
        feedback.invalidTokens.forEach { discardToken(it) }

        // The call fails if any single registration in the batch failed, even when the others
        // succeeded. The message lists every failure plus the raw feedback.
        if (feedback.errors.isNotEmpty()) {
            val errMsg = feedback.errors.joinToString("\n") {
                "Push notification broadcasting registration for device: ${it.regId} was unsuccessful. Cause: ${it.reason}"
            } + "\nRaw response: $feedback"
            logger.errorLazy {errMsg}
            throw Exception(errMsg)
        }
    }

    fun topicUnsubscribe(topic:String, regIds:List<String>) {
        val feedback = api.unsubscribeFromTopic(TopicRegMessage(api.channel, useSandbox, appName, topic, regIds))

        feedback.errors.forEach { error ->
            logger.infoLazy {"Push notification broadcasting unregistration for device: ${error.regId} was unsuccessful. Cause: ${error.reason}"}
        }

        // Invalid tokens are discarded before the error check, so those deletions still happen
        // when the call goes on to throw.
        feedback.invalidTokens.forEach { discardToken(it) }

        // The call fails if any single unregistration in the batch failed. The message lists every
        // failure plus the raw feedback.
        if (feedback.errors.isNotEmpty()) {
            val errMsg = feedback.errors.joinToString("\n") {
                "Push notification broadcasting unregistration for device: ${it.regId} was unsuccessful. Cause: ${it.reason}"
            } + "\nRaw response: $feedback"
            logger.errorLazy {errMsg}
            throw Exception(errMsg)
        }
    }

    private fun discardToken(deviceToken:String) {
        // Only rows for this registration with exactly this token are deleted and saved. If no row
        // matches, nothing changes.
        getNewMboSet("ISPUSHDEVICE", "pushregid = :1 AND token = :2".sqlFormat {
            setLong(1, pushRegId)
            // The token is bound through the TOKEN attribute of ISPUSHDEVICE rather than spliced
            // into the where clause.
            setObject(2, "ISPUSHDEVICE", "TOKEN", deviceToken)
        }).use { deviceSet ->
            deviceSet.deleteAll()
            deviceSet.save()
        }
    }

    fun pushInstrumentRequest(authToken: String, trackingId: Long?) {
        pushSignal(authToken, MessageType.TYPE_INSTRUMENT, trackingId)
    }

    fun pushWipeRequest(authToken: String, trackingId: Long?) {
        pushSignal(authToken, MessageType.TYPE_WIPE, trackingId)
    }

    fun pushBlockRequest(authToken: String, trackingId: Long?) {
        pushSignal(authToken, MessageType.TYPE_BLOCK, trackingId)
    }

    fun pushScreenShotRequest(authToken: String, trackingId: Long?) {
        pushSignal(authToken, MessageType.TYPE_SCREEN, trackingId)
    }

    fun pushLogRequest(authToken: String, trackingId: Long?) {
        pushSignal(authToken, MessageType.TYPE_LOG, trackingId)
    }

    fun pushErrorResolved(authToken: String, trackingId: Long?) {
        pushSignal(authToken, MessageType.TYPE_ERROR, trackingId)
    }

    fun pushLogLevelRequest(authToken: String, trackingId: Long?) {
        pushSignal(authToken, MessageType.TYPE_LOG_LEVEL, trackingId)
    }

    companion object {
        private const val topicDelimiter = "~"

        /**
         * Parts are joined with "~". For example, ("P", "C", "X") gives "P~C~X", and ("P", "C",
         * null) gives "P~C". A "~" inside any part adds extra pieces when the topic is split
         * again.
         */
        fun buildTopic(profileName:String, catalogName:String, partition:String?) =
            if (partition != null) {
                "$profileName$topicDelimiter$catalogName$topicDelimiter$partition"
            } else {
                "$profileName$topicDelimiter$catalogName"
            }

        /**
         * Splits on "~" and returns null unless there are exactly three or four pieces. The second
         * piece always goes into the last TopicDetails argument, and the fourth into the third
         * argument only when present.
         */
        fun parseTopic(topic:String): PushQueueManager.TopicDetails? =
            topic.split(topicDelimiter).toTypedArray().let {
                when (it.size) {
                    3 -> PushQueueManager.TopicDetails(it[0], it[2], null, it[1])
                    4 -> PushQueueManager.TopicDetails(it[0], it[2], it[3], it[1])
                    else -> null
                }
            }
    }
}
