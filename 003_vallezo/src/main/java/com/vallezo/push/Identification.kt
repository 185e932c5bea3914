package com.vallezo.push

import kotlinx.serialization.Serializable

/**
 * The credential of an app at the push service, sent to the relay: the APNs certificate (with its
 * password) or the FCM service account, Base64 text.
 */
@Serializable
data class Identification(val appName: String, val credential: String, val password: String)
