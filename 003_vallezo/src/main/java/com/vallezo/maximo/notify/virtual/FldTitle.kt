/*
 * Field class that on initialisation takes its value from the title of the attribute named in
 * ATTRIBUTENAME on the owner's OBJECTNAME. With no owner, a blank object name or an unknown
 * attribute, the value is left unchanged.
 */
package com.vallezo.maximo.notify.virtual

import com.vallezo.maximo.notify.util.getNaryMboValueInfo
import psdi.mbo.MboConstants
import psdi.mbo.MboValue
import psdi.mbo.MboValueAdapter

class FldTitle(mbv: MboValue) : MboValueAdapter(mbv) {

    override fun initValue() {
        mboValue.mbo.owner?.getString("OBJECTNAME")
                .also { if (!it.isNullOrBlank()) {
                    // have a object name
                    getNaryMboValueInfo(it, this.getMboValue("ATTRIBUTENAME").string)
                            ?.apply {
                                    mboValue.setValue(this.title, MboConstants.NOACCESSCHECK)
                            }
                } }
    }

}
