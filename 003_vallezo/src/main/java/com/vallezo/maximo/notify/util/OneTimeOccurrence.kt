/*
 * One-shot latch: once notifyOccurrence sets the flag under the lock and signals, waiters wake,
 * and the flag never resets.
 */
package com.vallezo.maximo.notify.util

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.jvm.JvmOverloads

class OneTimeOccurrence ( val lock: ReentrantLock = ReentrantLock()) {

    private var value: Boolean = false
    private val condition = lock.newCondition()


    fun hasOccurred() : Boolean {
        // Fast path skips locking once the flag is already set.
        if ( value ) return value

        lock.withLock {
            return value
        }
    }


    fun notifyOccurrence() {
        lock.withLock {
            value = true
            condition.signalAll()
        }
    }

    @JvmOverloads
    @Throws(InterruptedException::class)
    fun awaitOccurrence( time: Long? = null, unit: TimeUnit = TimeUnit.MILLISECONDS) {
        // Returns at once if already notified; the loop re-waits after spurious or timed wakeups
        // until the flag is set.
        if ( value ) return

        lock.withLock {
            while( !value ) {
                when( time ) {
                    null -> condition.await()
                    else -> condition.await( time, unit )
                }
            }
        }
    }
}
