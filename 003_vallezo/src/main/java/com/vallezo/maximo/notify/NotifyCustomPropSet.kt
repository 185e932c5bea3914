/*
 * Record set whose records are all created as NotifyCustomProp, so their add() requires a
 * NotifyRemote owner.
 */
package com.vallezo.maximo.notify

import psdi.mbo.Mbo
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet
import psdi.util.MXException
import java.rmi.RemoteException

class NotifyCustomPropSet(ms: MboServerInterface) : MboSet(ms) {
    @Throws(MXException::class, RemoteException::class)
    override fun getMboInstance(ms: MboSet): Mbo {
        return NotifyCustomProp(ms)
    }
}
