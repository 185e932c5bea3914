/*
 * Looks up a message by group and key in the Maximo server's message cache, optionally for a given
 * user, and formats it with the arguments, falling back to caller text or a placeholder.
 */
package com.vallezo.maximo.notify.util

import psdi.security.UserInfo
import psdi.server.MXServer
import psdi.util.Message

fun getMaxMessage(group: String, key: String, msgArgs: Array<out Any?> = arrayOf(), userInfo: UserInfo? = null, fallback: (() -> String)? = null): String {
    val message: Message? = if (userInfo != null) {
        MXServer.getMXServer().maxMessageCache.getTaggedMessage(group, key, userInfo)
    } else {
        MXServer.getMXServer().maxMessageCache.getTaggedMessage(group, key)
    }
    // With no cached message, the fallback is used; without one, group "informer" and key "x"
    // yield "[informer:x]".
    return message?.getMessage(msgArgs) ?: fallback?.invoke() ?: "[$group:$key]"
}

/**
 * Same lookup with the group fixed to "informer".
 */
fun getInformerMessage(key: String, msgArgs: Array<out Any?> = arrayOf(), userInfo: UserInfo? = null, fallback: (() -> String)? = null): String {
    return getMaxMessage("informer", key, msgArgs, userInfo, fallback)
}
