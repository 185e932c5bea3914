/*
 * Declares the operations a self-test performs against the notification service. login returns a
 * NotificationSession and every other operation takes that session back, so login comes first and
 * logout ends the sequence.
 */
package com.vallezo.maximo.notify.selftest

import com.vallezo.maximo.notify.xml.CatalogObjects
import com.vallezo.maximo.notify.xml.NotificationId
import com.vallezo.maximo.notify.xml.NotificationIds
import com.vallezo.maximo.notify.xml.NotificationSession
import com.vallezo.maximo.notify.xml.ProfileResource
import com.vallezo.maximo.notify.xml.ProfileResourceList
import com.vallezo.maximo.notify.xml.UserProfile

/**
 * Every return type is non-null, so an implementation must return a result or throw.
 */
interface SelfTestDriver {
    fun login(userName: String, password: String, extras: String) : NotificationSession

    fun logout(session: NotificationSession)

    fun getNotificationIds(session: NotificationSession, profile: String)
            : NotificationIds

    fun getNotificationId(session: NotificationSession, notificationId: Long)
            : NotificationId

    /**
     * The last four parameters together name the baseline requested for the given profile.
     */
    fun getCatalogBaseline(session: NotificationSession, profile: String,
                           catalog: String, langCode: String,
                           partitionName: String)
            : CatalogObjects

    fun getUserProfile(session: NotificationSession) : UserProfile

    fun getAvailableResources(session: NotificationSession,
                              profile: String) : ProfileResourceList

    fun getResource(session: NotificationSession,
                    profile: String, resource: String, langCode: String,
                    version: Int) : ProfileResource

}
