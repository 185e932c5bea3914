package com.vallezo.push.message

import kotlinx.serialization.Serializable

/**
 * The relay's answer to a topic registration: the ids that failed, with the reason, and the
 * device tokens reported as invalid.
 */
@Serializable
data class TopicRegResponse(val errors: List<RegError>, val invalidTokens: List<String>) {
    @Serializable
    data class RegError(val regId: String, val reason: String)
}
