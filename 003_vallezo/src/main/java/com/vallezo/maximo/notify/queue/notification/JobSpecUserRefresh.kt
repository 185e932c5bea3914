/*
 * A serializable notification job spec pairing a notify id with a notify-user id.
 */
package com.vallezo.maximo.notify.queue.notification

import kotlinx.serialization.Serializable

@Serializable
data class JobSpecUserRefresh(val notifyId: Long, val notifyUserId: Long) : NotificationJobSpec()
