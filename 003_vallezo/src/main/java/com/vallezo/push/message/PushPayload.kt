package com.vallezo.push.message

import kotlinx.serialization.Serializable

/**
 * The data part of a push. contentAvail asks the device to fetch in the background.
 */
@Serializable
data class PushPayload(
    val type: MessageType,
    val profileName: String?,
    val catalog: PushPayloadCatalog? = null,
    val trackingId: Long? = null,
    val contentAvail: Boolean? = null
)
