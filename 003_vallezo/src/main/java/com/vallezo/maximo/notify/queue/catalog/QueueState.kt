/*
 * Snapshot of queue counts by category, plus the time of the latest addition, which may be null.
 */
package com.vallezo.maximo.notify.queue.catalog

import java.sql.Timestamp

data class QueueState(
        val countTotal: Int,
        val countActive: Int,
        val countError: Int,
        val countPreload: Int,
        val countReconcile: Int,
        val countInit: Int,
        val lastAdded: Timestamp?
)
