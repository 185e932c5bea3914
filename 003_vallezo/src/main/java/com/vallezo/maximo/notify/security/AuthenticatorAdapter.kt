/*
 * Lets an Authenticator serve as an Authenticator3: only the login ID and password are passed on,
 * the extras and logger are not, and the wrapped verdict is returned unchanged.
 */
package com.vallezo.maximo.notify.security

import com.vallezo.maximo.notify.xml.LoginExtras
import psdi.security.UserInfo
import psdi.util.logging.MXLogger

/**
 * Adapter from [Authenticator] to [Authenticator3].
 */
class AuthenticatorAdapter(private val auth: Authenticator) : Authenticator3 {
    override fun authenticate(userInfo: UserInfo, password: String?, extras: LoginExtras, logger: MXLogger): Boolean {
        val result = auth.authenticate(userInfo.loginID, password)
        if (!result){
            if (logger.isDebugEnabled()){
                // The rejection message includes the wrapped authenticator's errorMessage; if
                // forming it throws, a fixed text is logged instead, so the result stays the same.
                val msg = runCatching {
                    "Login of user ${userInfo.userName} (${userInfo.displayName}) was rejected by ${auth.javaClass.name} for the following stated reason: \"${auth.errorMessage}\""
                }.getOrDefault("(Unable to form error msg)")
                logger.debug(msg)
            }
        }
        return result
    }
}
