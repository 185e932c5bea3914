/*
 * Sets a catalog attribute's title when the field is initialised. It looks up value info by object
 * name and attribute name and copies its title into the field. The object name comes from the
 * owner if the owner is based on ISCATALOG, otherwise from CATALOG.OBJECTNAME.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.util.getNaryMboValueInfo
import psdi.mbo.MboConstants
import psdi.mbo.MboValue
import psdi.mbo.MboValueAdapter
import psdi.util.MXException
import java.rmi.RemoteException

class FldCatalogAttributeTitle(mbv: MboValue) : MboValueAdapter(mbv) {
    @Throws(MXException::class, RemoteException::class)
    override fun initValue() {
        super.initValue()
        // The owner may be null, and comparing with true treats a null owner as not a catalog.
        val owner = getMboValue().mbo.owner
        val objectName = if (owner?.isBasedOn("ISCATALOG") == true) {
            // Take the object name from the owning catalog when there is one
            owner.getString("OBJECTNAME").trim()
        } else
            getMboValue("CATALOG.OBJECTNAME").getString().trim()
        // When the lookup returns null, the field keeps whatever super.initValue() left in it.
        getNaryMboValueInfo(
            objectName, getMboValue("ATTRIBUTENAME").string.trim()
        )?.let {
            getMboValue().setValue(it.title, MboConstants.NOACCESSCHECK)
        }
    }
}
