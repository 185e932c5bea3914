package com.vallezo.push.message

import kotlinx.serialization.Serializable

/**
 * Where a message goes: device tokens and topics.
 */
@Serializable
data class PushTargets(val devices: List<String>, val topics: List<String>) {
    companion object {
        fun targetDevice(token: String) = PushTargets(listOf(token), emptyList())

        fun targetTopic(topic: String) = PushTargets(emptyList(), listOf(topic))
    }
}
