/*
 * Draws the next queue job ID from MaxSequence using the caller's connection.
 */
@file:JvmName("NotificationJobManagerKt")

package com.vallezo.maximo.notify.queue.notification

import java.sql.Connection
import psdi.mbo.MaxSequence
import psdi.util.MXException

@Throws(MXException::class)
fun getNextMBOJobId(conn: Connection): Long = MaxSequence.generateKey(conn, "ISNOTIFYREFRESHQUEUE", "NOTIFYREFRESHQUEUID")
