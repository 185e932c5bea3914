/*
 * Models one push-registered device as a business object and sends pushes to its token through the
 * provider chosen for its push registration. Saving a new device subscribes its token to the topic
 * of each catalog row that matches its device key and notify profile. Saving a deleted device
 * queues topic unregistrations for those rows instead. sendNotificationPush builds a sound,
 * message and badge from the registration settings and the user's pending notifications, while the
 * request methods pass only the token and a tracking id to the provider. Delete and undelete go
 * through DeleteTransactable, which uses the transactable accessors at the end of the class.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.push.PushProvider
import com.vallezo.maximo.notify.push.PushQueueManager
import com.vallezo.maximo.notify.push.PushRegistry
import com.vallezo.maximo.notify.util.InformerTracking
import com.vallezo.maximo.notify.util.RuntimeInfo
import com.vallezo.maximo.notify.util.asSequence
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.notify.util.getInformerMessage
import com.vallezo.maximo.notify.util.getNewMboSet
import com.vallezo.maximo.notify.util.getNullableString
import com.vallezo.maximo.notify.util.getPersistenceInfo
import com.vallezo.maximo.notify.util.ownerChain
import com.vallezo.maximo.notify.util.resolveUnaryRelationship
import com.vallezo.maximo.notify.util.sqlFormat
import com.vallezo.maximo.notify.util.use
import com.vallezo.push.message.MessageType
import com.vallezo.push.message.PushPayload
import com.vallezo.push.message.PushUserNotification
import java.text.MessageFormat
import psdi.mbo.Mbo
import psdi.mbo.MboRemote
import psdi.mbo.MboSet
import psdi.server.MXServer

class PushDevice(ms: MboSet?) : Mbo(ms), DeleteTransactableOwner<PushDeviceDeleteTransactable> {

    /**
     * Stays null until setDeleteTransactable stores a value.
     */
    private var deleteTransactable: PushDeviceDeleteTransactable? = null

    /**
     * Resolved once, on first use: an ISPUSHREG owner in the owner chain that is a PushReg wins,
     * otherwise the PUSHREG relationship is followed.
     */
    private val pushReg: PushReg by lazy {
        (this.ownerChain().firstOrNull { it.name == "ISPUSHREG" } as? PushReg)
            ?: this.resolveUnaryRelationship<PushReg>("PUSHREG")
    }

    /**
     * First use also resolves pushReg. The request and topic methods share this cached provider,
     * but sendNotificationPush, sendCatalogPush and pushTestMessage look up their own from a
     * freshly resolved PUSHREG.
     */
    private val pushProvider: PushProvider by lazy {
        PushRegistry.getPushProvider(pushReg)
    }

    override fun add() {
        super.add()

        // A device created under an ISPUSHREG owner is linked to that owner's unique id. With no
        // such owner, PUSHREGID keeps whatever super.add left.
        this.ownerChain().firstOrNull { it.name == "ISPUSHREG" }
            ?.let { setValue("PUSHREGID", it.uniqueIDValue) }
    }

    override fun save() {
        // Set the registration date
        this.setValue("REGDATE", MXServer.getMXServer().date)
        super.save()

        // Selects catalog-device rows for this device's DEVICEID whose catalog belongs to the
        // registration's notify profile. :1 and :2 are filled in the sqlFormat block below.
        val catalogQuery = ("devicekey = :1 " +
            "AND catalogid IN " +
            "(SELECT catalogid " +
                "FROM iscatalog " +
                "WHERE notifyid = :2)")
            .sqlFormat {
                setObject(1, "ISCATALOGDEVICE", "DEVICEKEY", this@PushDevice.getString("DEVICE.DEVICEID"))
                setLong(2, this@PushDevice.getLong("PUSHREG.NOTIFYID"))
            }

        // Only additions and deletions act on the rows. A save that is neither builds the query
        // and then does nothing with it.
        if (this.toBeAdded()) {
            getNewMboSet("ISCATALOGDEVICE", catalogQuery).use { catDevSet ->
                catDevSet.asSequence().forEach { catDev ->
                    val catalogName = catDev.getString("CATALOG.CATALOG")
                    val partName = catDev.getNullableString("PARTITIONNAME")

                    pushTopicRegistration(catalogName, partName)
                }
            }
        }
        else if (this.toBeDeleted()) {
            // Each matching row gives one queued unregistration, carrying this device's unique id
            // and the row's profile number, catalog, partition and language.
            getNewMboSet("ISCATALOGDEVICE", catalogQuery, discardable = false).use { catDevSet ->
                catDevSet.asSequence().forEach { catDev ->
                    val profileName = catDev.getString("CATALOG.NOTIFY.NOTIFYNUM")
                    val catalogName = catDev.getString("CATALOG.CATALOG")
                    val partName = catDev.getNullableString("PARTITIONNAME")
                    val langCode = catDev.getString("LANGCODE")

                    PushQueueManager.instance
                        .addQueuedItemForTopicUnreg(this.uniqueIDValue, profileName, catalogName, partName, langCode)
                }
            }
        }
    }

    fun sendNotificationPush(triggerObject: MboRemote?, profileName: String?, trackingId: Long?) {
        val pushReg = this.resolveUnaryRelationship<PushReg>("PUSHREG")

        val maximoDb = DbConnectionManager.getInstance().maximoConnection

        // Three-valued result: null when no CONTENTAVAILABLECLAUSE is set. Otherwise it is true
        // only if some record of the main notify object matches the clause and also has a user
        // notification for this profile newer than lastsequence.
        val contentAvailabilityCheck = if (!pushReg.isNull("CONTENTAVAILABLECLAUSE")) {
            val whereClause = pushReg.getString("CONTENTAVAILABLECLAUSE")
            val mainObjName = pushReg.getString("NOTIFY.MAINNOTIFYOBJECT.OBJECTNAME")
            val persInfo = MXServer.getMXServer().getPersistenceInfo(mainObjName)
            // The stored clause is placed as-is into the SQL, and the :pushreg.notifyid, :userid
            // and :lastsequence placeholders are filled from this device by sqlFormat(this).
            val query = """
                    ( $whereClause )
                    AND ( ${persInfo.entityIdColumn} IN (
                        SELECT recordid FROM isusernotification
                        WHERE notifyid = :pushreg.notifyid AND userid = :userid AND sequence > :lastsequence
                    ))
                    """.trimIndent()

            maximoDb.queryForExists(persInfo.entityName, query.sqlFormat(this))
        }
        else {
            null
        }

        // Active notifications for this user and profile after lastsequence; their count becomes
        // the badge number.
        val userNotSet = this.getMboSet(
            "\$usernotification", "ISUSERNOTIFICATION",
            "userid = :userid AND active = :yes AND notifyid = :pushreg.notifyid AND sequence > :lastsequence"
        )

        // A false check blocks both sound and message, while null or true lets them through. For
        // example, a clause set with no new matching records leaves only the badge.
        val soundToPush = if ((contentAvailabilityCheck != false) && !pushReg.isNull("SOUND")) {
            pushReg.getString("SOUND")
        } else {
            null
        }

        val messageToPush = if (contentAvailabilityCheck != false && !pushReg.isNull("MESSAGE")) {
            // The formatted update message needs a trigger object plus both UPDATEMESSAGE and
            // PARAMS; missing any of these falls back to the plain MESSAGE.
            if (triggerObject != null && !pushReg.isNull("UPDATEMESSAGE") && !pushReg.isNull("PARAMS")) {
                // Build and format the update message
                val updateMsgPattern = pushReg.getString("UPDATEMESSAGE")

                // PARAMS holds comma-separated attribute names read from the trigger as strings,
                // filling {0}, {1} and so on. For example, PARAMS "WONUM,STATUS" with pattern "WO
                // {0} is {1}" gives "WO 1001 is APPR". Names are trimmed, so "WONUM, STATUS" works alike.
                val params = pushReg.getString("PARAMS")
                    .split(",")
                    .map { it.trim() }
                    .map { paramAttr ->
                        triggerObject.getString(paramAttr)
                    }

                // MessageFormat treats single quotes in the pattern as quoting, so an apostrophe
                // in UPDATEMESSAGE changes the output.
                MessageFormat.format(updateMsgPattern, *params.toTypedArray())
            }
            else {
                pushReg.getString("MESSAGE")
            }
        } else {
            null
        }

        val badgeNumber = userNotSet.count()

        val pushProvider = PushRegistry.getPushProvider(pushReg)

        // With no message, no sound and a badge of 0, no user notification is built, but the
        // payload below is still pushed.
        val pushNotification = if (messageToPush != null || soundToPush != null || badgeNumber > 0)
            PushUserNotification(soundToPush, messageToPush, badgeNumber)
        else
            null

        // contentAvail is set only for a true check, so null (no clause configured) and false both
        // send false.
        val payloadData = PushPayload(
            MessageType.TYPE_MESSAGE, profileName,
            contentAvail = contentAvailabilityCheck == true,
            trackingId = trackingId
        )

        pushProvider.pushNotificationUpdate(this.getString("TOKEN"), pushNotification, payloadData)
    }


    /**
     * No device token is passed, so the catalog push is addressed by profile, catalog, partition
     * and language alone.
     */
    fun sendCatalogPush(profileName: String, catalogName: String, langCode: String, partitionName: String?, trackingId: Long?) {
        val pushReg = this.resolveUnaryRelationship<PushReg>("PUSHREG")

        val pushProvider = PushRegistry.getPushProvider(pushReg)

        pushProvider.pushCatalog(profileName, catalogName, partitionName, langCode, trackingId)
    }

    fun pushTestMessage(trackingId: Long? = null) {
        val pushReg = this.resolveUnaryRelationship<PushReg>("PUSHREG")

        val pushProvider = PushRegistry.getPushProvider(pushReg)

        val rtInfo = RuntimeInfo.getRuntimeInfo()
        // The localized text or its default is followed by host and server name. For example, host
        // "app1" and mxName "MX1" give "<text> app1 (MX1)".
        val pushMsg = getInformerMessage("testPushMessage", userInfo = userInfo) {
            "Informer test push message"
        } + " " + rtInfo.host + " (${rtInfo.mxName})"

        // Without a given tracking id, a new one is requested and only used when positive
        pushProvider.pushTestMessage(
            this.getString("TOKEN"), pushMsg, 1, pushReg.getNullableString("SOUND"),
            trackingId ?: InformerTracking.pushTest().takeIf { it > 0 }
        )
    }

    /**
     * Each request method below sends one control request for this device's TOKEN through the
     * cached provider, passing the tracking id through unchanged.
     */
    fun pushInstrumentRequest(trackingId: Long?) {
        pushProvider.pushInstrumentRequest(this.getString("TOKEN"), trackingId)
    }

    fun pushBlockRequest(trackingId: Long?) {
        pushProvider.pushBlockRequest(this.getString("TOKEN"), trackingId)
    }

    fun pushWipeRequest(trackingId: Long?) {
        pushProvider.pushWipeRequest(this.getString("TOKEN"), trackingId)
    }

    fun pushLogLevelRequest(trackingId: Long?) {
        pushProvider.pushLogLevelRequest(this.getString("TOKEN"), trackingId)
    }

    fun pushLogRequest(trackingId: Long?) {
        pushProvider.pushLogRequest(this.getString("TOKEN"), trackingId)
    }

    fun pushScreenShotRequest(trackingId: Long?) {
        pushProvider.pushScreenShotRequest(this.getString("TOKEN"), trackingId)
    }

    fun pushErrorResolved(trackingId: Long?) {
        pushProvider.pushErrorResolved(this.getString("TOKEN"), trackingId)
    }

    /**
     * The topic name comes from the notify number, catalog and optional partition, and only this
     * device's token is subscribed.
     */
    fun pushTopicRegistration(catalogName: String, partitionName: String?) {
        val profileNumber: String = this.getString("PUSHREG.NOTIFY.NOTIFYNUM")

        val fullTopicName = PushProvider.buildTopic(profileNumber, catalogName, partitionName)

        pushProvider.topicSubscribe(fullTopicName, listOf(this.getString("TOKEN")))
    }

    /**
     * Unsubscribes at once through the provider, unlike save, which queues unregistrations for
     * deleted devices.
     */
    fun pushTopicUnregistration(catalogName: String, partitionName: String?) {
        val profileNumber: String = this.getString("PUSHREG.NOTIFY.NOTIFYNUM")

        val fullTopicName = PushProvider.buildTopic(profileNumber, catalogName, partitionName)

        pushProvider.topicUnsubscribe(fullTopicName, listOf(this.getString("TOKEN")))
    }

    /**
     * The business-object delete runs first, then DeleteTransactable is told about it; undelete
     * follows the same order.
     */
    override fun delete(flag: Long) {
        super.delete(flag)

        DeleteTransactable.onDelete(this)
    }

    override fun undelete() {
        super.undelete()

        DeleteTransactable.onUndelete(this)
    }

    override fun setDeleteTransactable(transactable: PushDeviceDeleteTransactable?) {
        this.deleteTransactable = transactable
    }

    override fun getDeleteTransactable(): PushDeviceDeleteTransactable? {
        return deleteTransactable
    }

    /**
     * Builds a new transactable tied to this device; keeping it is left to setDeleteTransactable.
     */
    override fun newDeleteTransactable(): PushDeviceDeleteTransactable {
        return PushDeviceDeleteTransactable(this)
    }

}
