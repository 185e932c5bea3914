/*
 * Lets an Authenticator2 serve as an Authenticator3: each call passes the user info, password and
 * logger through, ignores the extras, and returns the wrapped verdict unchanged, adding a debug
 * line only on rejection.
 */
package com.vallezo.maximo.notify.security

import com.vallezo.maximo.notify.xml.LoginExtras
import psdi.security.UserInfo
import psdi.util.logging.MXLogger

/**
 * Adapter from [Authenticator2] to [Authenticator3].
 */
class Authenticator2Adapter(private val auth: Authenticator2) : Authenticator3 {
    override fun authenticate(userInfo: UserInfo, password: String?, extras: LoginExtras, logger: MXLogger): Boolean {
        val result = auth.authenticate(userInfo, password, logger)
        if (!result){
            if (logger.isDebugEnabled()){
                // runCatching swaps in a fixed text if building the message throws, so logging can
                // never turn a rejection into an exception.
                val msg = runCatching {
                    "Login of user ${userInfo.userName} (${userInfo.displayName}) was rejected by ${auth.javaClass.name}"
                }.getOrDefault("(Unable to form error msg)")
                logger.debug(msg)
            }
        }
        return result
    }
}
