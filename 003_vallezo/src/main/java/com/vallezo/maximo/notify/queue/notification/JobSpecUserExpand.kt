/*
 * A serializable notification job spec that carries only a notify id.
 */
package com.vallezo.maximo.notify.queue.notification

import kotlinx.serialization.Serializable

@Serializable
data class JobSpecUserExpand(val notifyId: Long) : NotificationJobSpec()
