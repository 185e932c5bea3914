/*
 * Custom property record that can only be added under a NotifyRemote owner, whose unique id it
 * takes.
 */
package com.vallezo.maximo.notify

import psdi.mbo.Mbo
import psdi.mbo.MboSet
import psdi.util.MXApplicationException
import psdi.util.MXException
import java.rmi.RemoteException

class NotifyCustomProp(ms: MboSet) :
    Mbo(ms) {

    @Throws(MXException::class, RemoteException::class)
    override fun add() {
        if (owner == null || !(owner is NotifyRemote)) {
            throw MXApplicationException("informer", "missingOwner")
        }
        // Set before super.add(), so the link to the owner exists when the base add runs.
        setValue("NOTIFYID", owner.uniqueIDValue)
        super.add()
    }
}
