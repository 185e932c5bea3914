/*
 * Field class that fills ATTRIBUTETYPE on initialisation from the attribute named in ATTRIBUTENAME
 * of the owner's OBJECTNAME. The work sits in a static method so other code can apply the same
 * rule to any record.
 */
package com.vallezo.maximo.notify.virtual

import com.vallezo.maximo.notify.util.getNaryMboValueInfo
import psdi.mbo.MboConstants
import psdi.mbo.MboRemote
import psdi.mbo.MboValue
import psdi.mbo.MboValueAdapter

class FldAttributeType(mbv: MboValue) : MboValueAdapter(mbv) {

    override fun initValue() {
        val mbo = mboValue.mbo
        determineAttributeType(mbo)
    }

    companion object {
        @JvmStatic
        fun determineAttributeType(mbo: MboRemote) {
            val obj = mbo.owner?.getString("OBJECTNAME")
            if (obj.isNullOrBlank() || mbo.getString("ATTRIBUTENAME").isNullOrBlank()) {
                mbo.setValueNull("ATTRIBUTETYPE", MboConstants.NOACCESSCHECK)
                return
            }
            // An unknown attribute leaves ATTRIBUTETYPE unchanged.
            getNaryMboValueInfo(obj, mbo.getString("ATTRIBUTENAME"))
                    ?.also { mbo.setValue("ATTRIBUTETYPE", it.maxType, MboConstants.NOACCESSCHECK) }
        }
    }
}
