/*
 * A serializable notification job spec pairing a notify id with a record id.
 */
package com.vallezo.maximo.notify.queue.notification

import kotlinx.serialization.Serializable

@Serializable
data class JobSpecNotificationEval(val notifyId: Long, val recordId: Long) : NotificationJobSpec()
