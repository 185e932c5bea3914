/*
 * Field class that works only on a record whose ISCHILD is null or false. For such a record it
 * sets this flag to true only when every record in its CHILDREN set has INITIALIZED true, and an
 * empty set gives true. Child records keep whatever value they had.
 */
package com.vallezo.maximo.notify.virtual

import psdi.mbo.MboConstants
import psdi.mbo.MboValue
import psdi.mbo.MboValueAdapter

class FldCatalogChildInitialized(mv: MboValue) : MboValueAdapter(mv) {

    override fun initValue() {
        with(getMboValue("ISCHILD")) {
            if (this.isNull || !this.boolean) {
                // only do the test if we aren't a child
                val children = mboValue.mbo.getMboSet("CHILDREN")
                var hasNotInitialized = false
                var catalogChild = children.moveFirst()
                while (catalogChild != null) {
                    if (!catalogChild.getBoolean("INITIALIZED")) {
                        hasNotInitialized = true
                    }
                    catalogChild = children.moveNext()
                }
                mboValue.setValue(!hasNotInitialized, MboConstants.NOACCESSCHECK)
            }
        }
    }

}
