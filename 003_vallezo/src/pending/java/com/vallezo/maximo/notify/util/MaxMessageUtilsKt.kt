package com.vallezo.maximo.notify.util

import psdi.security.UserInfo
import psdi.server.MXServer

/**
 * Retrieves a message from the Maximo message cache.
 *
 * @param group The message group to search under.
 * @param key The message code, within the specified group.
 * @param msgArgs The message arguments.
 * @param userInfo The user under which context to resolve the message.
 * @param fallback A function to execute to fill in a fallback response if a message cannot be resolved.
 */
fun getMaxMessage(
    group: String,
    key: String,
    msgArgs: Array<Any> = arrayOf(),
    userInfo: UserInfo? = null,
    fallback: (() -> String)? = null
): String =
    (if (userInfo != null) MXServer.getMXServer().maxMessageCache.getTaggedMessage(
        group,
        key,
        userInfo
    ) else MXServer.getMXServer().maxMessageCache.getTaggedMessage(group, key))?.let { it.getMessage(msgArgs) }
        ?: fallback?.invoke() ?: "[$group:$key]"


/**
 * Retrieves a message from the Maximo message cache given the "informer" group.
 *
 * @param key The message code, within the "informer" group.
 * @param msgArgs The message arguments.
 * @param userInfo The user under which context to resolve the message.
 * @param fallback A function to execute to fill in a fallback response if a message cannot be resolved.
 */
fun getInformerMessage(
    key: String,
    msgArgs: Array<Any> = arrayOf(),
    userInfo: UserInfo? = null,
    fallback: (() -> String)? = null
): String = getMaxMessage("informer", key, msgArgs, userInfo, fallback)
