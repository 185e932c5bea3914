/*
 * Remote-capable Maximo set whose members are built as Catalog objects; the framework calls
 * getMboInstance each time it needs a new member.
 */
package com.vallezo.maximo.notify

import java.rmi.RemoteException

import psdi.mbo.Mbo
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet
import psdi.util.MXException

class CatalogSet (ms: MboServerInterface?) : MboSet(ms), CatalogSetRemote {
    @Throws(MXException::class, RemoteException::class)
    override fun getMboInstance(mboSet: MboSet): Mbo {
        return Catalog(mboSet)
    }

    companion object {
        private const val serialVersionUID = -3787231207731072324L
    }
}
