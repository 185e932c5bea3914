/*
 * Non-persistent set whose only change is to create each of its rows as a CatalogInitialize
 * record.
 */
package com.vallezo.maximo.notify.virtual

import psdi.mbo.Mbo
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet
import psdi.mbo.NonPersistentMboSet

class CatalogInitializeSet(msi: MboServerInterface) : NonPersistentMboSet(msi) {

    override fun getMboInstance(mboSet: MboSet): Mbo = CatalogInitialize(mboSet)

}
