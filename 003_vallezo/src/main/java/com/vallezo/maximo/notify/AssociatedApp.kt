/*
 * Mbo whose add stamps the owner's NOTIFYID onto the new record, but only when that owner is based
 * on ISNOTIFY.
 */
package com.vallezo.maximo.notify

import java.rmi.RemoteException

import psdi.mbo.Mbo
import psdi.mbo.MboRemote
import psdi.mbo.MboSet
import psdi.util.MXException

class AssociatedApp(ms: MboSet?) : Mbo(ms), MboRemote {
    @Throws(RemoteException::class, MXException::class)
    override fun add() {
        super.add()
        val parent = owner
        if (parent != null && parent.isBasedOn("ISNOTIFY")) {
            setValue("NOTIFYID", parent.getLong("NOTIFYID"))
        }
    }
}
