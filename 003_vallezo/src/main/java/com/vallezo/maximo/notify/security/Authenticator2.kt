package com.vallezo.maximo.notify.security

import psdi.security.UserInfo
import psdi.util.logging.MXLogger

/**
 * Contract for authenticating users/logins using UserInfo. Does not know anything about mod-scope or open-scope.
 * For more details - see [Authenticator3].
 */
interface Authenticator2 {
    @Throws(Exception::class)
    fun authenticate(userInfo: UserInfo, password: String?, logger: MXLogger): Boolean
}
