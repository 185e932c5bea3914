package com.vallezo.push.message

import kotlinx.serialization.Serializable

/**
 * The part of a push the user sees: sound, text and badge count.
 */
@Serializable
data class PushUserNotification(val sound: String?, val message: String?, val badge: Int?)
