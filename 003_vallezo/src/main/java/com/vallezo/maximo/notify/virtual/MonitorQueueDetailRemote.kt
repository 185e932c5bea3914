/*
 * Adds an in-memory retry mark to queue detail rows, and calling retry() with no argument sets it
 * to true.
 */
package com.vallezo.maximo.notify.virtual

import java.rmi.RemoteException

import psdi.mbo.NonPersistentMboRemote

interface MonitorQueueDetailRemote : NonPersistentMboRemote {
    @Throws(RemoteException::class)
    fun retry(state: Boolean = true)

    @Throws(RemoteException::class)
    fun toBeRetried(): Boolean
}
