/*
 * Serializable sealed base for notification job specs, extending JobRunSpec.
 */
package com.vallezo.maximo.notify.queue.notification

import kotlinx.serialization.Serializable

@Serializable
sealed class NotificationJobSpec : JobRunSpec() {

    /**
     * Empty companion so extension members can attach to the type name.
     */
    companion object
}
