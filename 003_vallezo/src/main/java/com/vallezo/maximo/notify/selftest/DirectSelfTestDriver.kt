/*
 * Runs the self-test against the NotifyService taken from the local MXServer and calls it
 * directly, with no HTTP in between. Each result goes through the inherited deserialize and is
 * cast to the expected type, so a result of another type throws ClassCastException. login must
 * come first: it stores the user's UserInfo, which every later call passes to the service. Calling
 * any other method before login throws, because the lateinit field is still unset.
 */
package com.vallezo.maximo.notify.selftest

import com.vallezo.maximo.notify.NotifyService
import com.vallezo.maximo.notify.util.notifyService
import com.vallezo.maximo.notify.xml.CatalogObjects
import com.vallezo.maximo.notify.xml.NotificationId
import com.vallezo.maximo.notify.xml.NotificationIds
import com.vallezo.maximo.notify.xml.NotificationSession
import com.vallezo.maximo.notify.xml.ProfileResource
import com.vallezo.maximo.notify.xml.ProfileResourceList
import com.vallezo.maximo.notify.xml.UserProfile
import psdi.security.UserInfo
import psdi.server.MXServer

class DirectSelfTestDriver: BaseSelfTestDriver() {
    /**
     * Resolved once, when the driver is constructed, through the notifyService extension on
     * MXServer.
     */
    private val service: NotifyService = MXServer.getMXServer().notifyService
    private lateinit var userInfo:UserInfo

    override fun login(userName: String, password: String, extras: String): NotificationSession {
        // Looked up by user name only and kept for the rest of the driver's life; a second login
        // replaces it for all later calls.
        userInfo = MXServer.getMXServer().getUserInfo(userName)
        // The fixed literal arguments are passed unchanged on every login, and extras is forwarded
        // as given.
        return deserialize(service.login(userName, password, "maximo-self-test", "STS-41G", "java", false, extras, userInfo)) as NotificationSession
    }

    override fun logout(session: NotificationSession) {
        // Only the session ID is sent, and userInfo stays set after logout.
        service.logout(session.sessionId)
    }

    override fun getNotificationIds(session: NotificationSession, profile: String): NotificationIds {
        return deserialize(service.getNotificationIds(profile, session.sessionId, userInfo)) as NotificationIds
    }

    override fun getNotificationId(session: NotificationSession, notificationId: Long): NotificationId {
        return deserialize(service.getNotification(notificationId, session.sessionId, userInfo)) as NotificationId
    }

    override fun getCatalogBaseline(session: NotificationSession, profile: String, catalog: String, langCode: String, partitionName: String): CatalogObjects {
        return deserialize(service.getCatalogBaseline(session.sessionId, profile, catalog, -1, langCode, partitionName, userInfo)) as CatalogObjects
    }

    override fun getUserProfile(session: NotificationSession): UserProfile {
        return deserialize(service.getUserProfile(session.sessionId, userInfo)) as UserProfile
    }

    override fun getAvailableResources(session: NotificationSession, profile: String): ProfileResourceList {
        return deserialize(service.getAvailableResources(session.sessionId, profile, userInfo)) as ProfileResourceList
    }

    override fun getResource(session: NotificationSession, profile: String, resource: String, langCode: String, version: Int): ProfileResource {
        return deserialize(service.getResource(session.sessionId, profile, resource, langCode, version, 0, 10, userInfo)) as ProfileResource
    }

}
