/*
 * Runs CancelPreviousInitsDeleteAction for one catalog and revision through repeatOnDeadlock, on
 * the same connection.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.repeatOnDeadlock
import java.sql.Connection

internal class CancelPreviousInitsAction(
        private val catalogid: Long,
        private val revision: Long
) : (Connection) -> Unit {
    override fun invoke(c: Connection) {
        c.repeatOnDeadlock(
                CancelPreviousInitsDeleteAction(c, catalogid, revision)
        )
    }
}
