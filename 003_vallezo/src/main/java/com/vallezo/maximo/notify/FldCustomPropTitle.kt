/*
 * When the record loads, fills this field with the title of the MAXUSER attribute named in NAME,
 * and leaves it unchanged if no such attribute is found.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.util.getNaryMboValueInfo

import psdi.mbo.MboConstants
import psdi.mbo.MboValue
import psdi.mbo.MboValueAdapter

class FldCustomPropTitle(mbv: MboValue) : MboValueAdapter(mbv) {

    override fun initValue() {
        super.initValue()
        val name = getMboValue("NAME").getString();
        getNaryMboValueInfo("MAXUSER",name.trim())?.let{
            mboValue.setValue(it.getTitle(), MboConstants.NOACCESSCHECK)
        }
    }
}
