/*
 * Creates NotifyAttribute rows for this set. After the standard set validation, it rejects the set
 * when two rows not marked for deletion share an ATTRIBUTENAME.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.err.InformerException
import com.vallezo.maximo.notify.util.asSequence
import psdi.mbo.Mbo
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet

class NotifyAttributeSet(ms: MboServerInterface) : MboSet(ms) {
    override fun getMboInstance(mboSet: MboSet): Mbo {
        return NotifyAttribute(mboSet)
    }

    override fun validate() {
        super.validate()

        val otherAttributes = mutableSetOf<String>()

        this.asSequence().forEach {
            // Deleted rows are skipped, so a removed attribute's name can be reused.
            if (it.toBeDeleted()) return@forEach
            val attrName = it.getString("ATTRIBUTENAME")
            if (otherAttributes.contains(attrName)) {
                throw InformerException("duplicateName", arrayOf("attribute", attrName))
            }
            otherAttributes.add(attrName)
        }
    }
}
