/*
 * Mboset that builds CatalogAttribute members. Its validate runs the standard checks first, then
 * rejects the set when two live members share an ATTRIBUTENAME.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.err.InformerException
import com.vallezo.maximo.notify.util.asSequence

import java.rmi.RemoteException

import psdi.mbo.Mbo
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet
import psdi.util.MXException

class CatalogAttributeSet(ms: MboServerInterface) : MboSet(ms) {
    override fun getMboInstance(mboSet: MboSet): Mbo {
        return CatalogAttribute(mboSet)
    }

    @Throws(MXException::class, RemoteException::class)
    override fun validate() {
        super.validate()
        val otherAttributes: MutableSet<String> = LinkedHashSet()
        for (member in this.asSequence()) {
            // Rows marked for deletion are skipped, so a new row may reuse the name of a row being
            // removed in the same save.
            if (member.toBeDeleted()) continue
            val attrName = member.getString("ATTRIBUTENAME")
            // The match is exact and case-sensitive. For example, a second "COLOR" throws, while
            // "color" beside "COLOR" passes.
            if (otherAttributes.contains(attrName)) {
                throw InformerException("duplicateName", arrayOf("attribute", attrName))
            }
            otherAttributes.add(attrName)
        }
    }
}
