package com.vallezo.push.message

import kotlinx.serialization.Serializable

/**
 * Subscribes or unsubscribes device registration ids to or from a topic.
 */
@Serializable
data class TopicRegMessage(
    val channel: Message.Channels,
    val useSandbox: Boolean?,
    val appName: String,
    val topic: String,
    val regIds: List<String>
)
