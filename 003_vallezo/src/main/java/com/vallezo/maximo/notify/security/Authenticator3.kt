package com.vallezo.maximo.notify.security

import com.vallezo.maximo.notify.xml.LoginExtras
import psdi.security.UserInfo
import psdi.util.logging.MXLogger

/**
 * Contract for authenticating users/logins using UserInfo. Does not know anything about mod-scope or open-scope.
 * It might be appointed to handle user authentication process.
 */
interface Authenticator3 {
    @Throws(Exception::class)
    fun authenticate(userInfo: UserInfo, password: String?, extras: LoginExtras, logger: MXLogger): Boolean
}
