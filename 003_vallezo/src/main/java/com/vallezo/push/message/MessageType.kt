package com.vallezo.push.message

import kotlinx.serialization.Serializable

/**
 * What a push asks the device to do.
 */
@Serializable
enum class MessageType {
    TYPE_MESSAGE, TYPE_CATALOG, TYPE_TEST, TYPE_INSTRUMENT, TYPE_WIPE, TYPE_BLOCK, TYPE_SCREEN, TYPE_LOG, TYPE_ERROR, TYPE_LOG_LEVEL
}
