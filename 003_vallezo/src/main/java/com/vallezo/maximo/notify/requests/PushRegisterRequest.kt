/*
 * Registers a device's push token for each notification profile of an application that the session
 * is allowed to use. The device serial is resolved and checked against the session, and the push
 * relay must be reachable before any database work starts. The device's unique ID is read from
 * ISDEVICE, then every ISPUSHREG row for the app is visited. For each permitted profile, a DEVICE
 * child row keyed by that ID is updated or created, and one save at the end persists all changes.
 */
package com.vallezo.maximo.notify.requests

import com.vallezo.maximo.notify.err.InformerException
import com.vallezo.maximo.notify.push.PushService
import com.vallezo.maximo.notify.security.SessionInfo
import com.vallezo.maximo.notify.util.GenericLogger
import com.vallezo.maximo.notify.util.MboInterface
import com.vallezo.maximo.notify.util.MboSetRemoteClosableWrapper
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.asSequence
import com.vallezo.maximo.notify.util.sqlFormatArgs
import com.vallezo.maximo.notify.util.toGenericLogger
import kotlin.io.use
import psdi.server.MXServer

class PushRegisterRequest(
    private val session: SessionInfo,
    private val serialnum: String?,
    private val appName: String,
    private val token: String
) {
    private val logger = NotifyConstants.INFORMER_LOGGER.toGenericLogger()

    operator fun invoke() {
        // A null or blank serial falls back to the session's own device, so the check below can
        // only fail when the caller names a different device.
        val serialNum = serialnum?.takeIf { it.isNotBlank() } ?: session.deviceSerialNumber

        require(serialNum == session.deviceSerialNumber) { "This session may not modify device $serialNum" }

        if(!PushService.isPushRelayAvailable())
            throw InformerException("pushRelayNotAvailable", arrayOf(PushService.relayUrl))

        val mbos = MboInterface.obtain()
        val deviceLookupSet = mbos.getNewMboSet("ISDEVICE", "serialnum = :1".sqlFormatArgs(serialNum), true)
        val uid = MboSetRemoteClosableWrapper(deviceLookupSet)
                .use {
                    // Only the first matching device is used; when no row matches, the null result
                    // becomes a missingDevice error.
                    deviceLookupSet.getMbo(0)?.uniqueIDValue
                } ?: throw InformerException("missingDevice", arrayOf(serialNum))

        val mboSet = mbos.getNewMboSet("ISPUSHREG", "appname = :1".sqlFormatArgs(appName), false)
        MboSetRemoteClosableWrapper(mboSet).use {
            mboSet.apply {
                // An app with no push registration rows is rejected before any profile is visited.
                if (isEmpty) throw InformerException("appNotRegistered", arrayOf(appName))
                asSequence().forEach {
                    val notifyNum = it.getString("NOTIFY.NOTIFYNUM")
                    if(session.isValidForProfile(notifyNum)) {
                        it.getMboSet("DEVICE").apply {
                            // Narrowing the child set to this device and then resetting it means
                            // moveFirst returns this device's existing row, if any.
                            setWhere("deviceuid = :1".sqlFormatArgs(uid))
                            reset()
                            (moveFirst() ?: let {
                                add().apply {
                                    setValue("DEVICEUID", uid)
                                }
                            }).apply {
                                setValue("USERID", session.userId)
                                setValue("TOKEN", token)
                                setValue("REGDATE", MXServer.getMXServer().date)

                                // Last sequence should be the highest sequence id for this user in the push registration.
                                setValue("LASTSEQUENCE", getMboSet("\$USERNOTIFICATION", "ISUSERNOTIFICATION",
                                    "userid = :1 and notifyid = :2".sqlFormatArgs(session.userId, getLong("pushreg.notifyid")))
                                    .max("SEQUENCE").toInt())
                            }
                        }
                    } else if(logger.isEnabled(GenericLogger.LogLevel.WARN)) {
                        val msgBuilder : () -> String = {
                            "Skipping push registration for appName $appName, profile $notifyNum for deviceId $serialNum. " +
                                    "Session ${session.sessionKey} is not authorized for this profile"
                        }

                        // Building the message is guarded so a failure while forming the warning
                        // text cannot abort the registration loop.
                        val msg = runCatching { msgBuilder() }.getOrElse { "(Unable to form error msg)" }
                        logger.log(GenericLogger.LogLevel.WARN, msg)
                    }
                }
                // A single save after the loop persists the child rows changed under every visited
                // registration.
                save()
            }
        }
    }
}
