package com.vallezo.maximo.notify.security

import com.vallezo.maximo.notify.util.NotifyFault
import com.vallezo.maximo.notify.xml.LoginExtras
import psdi.security.UserInfo
import psdi.util.logging.MXLogger

/**
 * Interface for classes that resolve [UserInfo] objects for a given user login ID.
 */
interface UserIdentifier {

    /**
     * Identifies the user for whom the request is submitted.
     *
     * @return The `UserInfo` object, or null if a user couldn't be resolved.
     *
     * @throws NotifyFault if the user could not be identified.
     */
    @Throws(NotifyFault::class)
    fun identify(loginId: String, receivedUserInfo: UserInfo, extras: LoginExtras, logger: MXLogger): UserInfo?

    /**
     * Checks if the user is a default user.
     */
    fun isDefaultUser(userId: String): Boolean

}
