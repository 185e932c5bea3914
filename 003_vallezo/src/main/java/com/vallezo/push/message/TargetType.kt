/*
 * Tells whether a relay result's target string is a device token or a topic.
 */
package com.vallezo.push.message

import kotlinx.serialization.Serializable

@Serializable
enum class TargetType { DEVICE, TOPIC }
