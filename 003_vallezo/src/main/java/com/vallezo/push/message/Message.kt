package com.vallezo.push.message

import kotlinx.serialization.Serializable

/**
 * A message for the relay to deliver to its targets over one channel.
 */
@Serializable
data class Message(
    val appName: String,
    val notification: PushUserNotification?,
    val channel: Channels,
    val useSandbox: Boolean?,
    val data: PushPayload?,
    val target: PushTargets
) {
    @Serializable
    enum class Channels { iOS, Android }
}
