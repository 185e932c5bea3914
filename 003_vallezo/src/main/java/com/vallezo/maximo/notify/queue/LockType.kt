/*
 * Picks the lock mode that sqlServerLock requests: exclusive or shared.
 */
package com.vallezo.maximo.notify.queue

enum class LockType {
    EXCLUSIVE,
    SHARED
}
