/*
 * Supplies the Maximo set whose members are built as CatalogPreload objects, one for each record
 * the set fetches.
 */
package com.vallezo.maximo.notify

import java.rmi.RemoteException

import psdi.mbo.Mbo
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet
import psdi.util.MXException

class CatalogPreloadSet(ms: MboServerInterface) : MboSet(ms) {
    @Throws(MXException::class, RemoteException::class)
    override fun getMboInstance(ms: MboSet): Mbo {
        return CatalogPreload(ms)
    }
}
