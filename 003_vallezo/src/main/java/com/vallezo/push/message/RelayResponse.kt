package com.vallezo.push.message

import kotlinx.serialization.Serializable

/**
 * The relay's answer to a message: one result per target, and the device tokens the push service
 * reported as invalid.
 */
@Serializable
data class RelayResponse(val results: List<Result>, val invalidTokens: List<String>) {
    /**
     * reason tells why a target was not accepted.
     */
    @Serializable
    data class Result(val accepted: Boolean, val type: TargetType, val target: String, val reason: String? = null)
}
