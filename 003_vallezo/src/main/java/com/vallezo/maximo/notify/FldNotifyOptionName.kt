/*
 * Field validator that rejects an option name equal, ignoring case, to the OPTIONNAME of any other
 * record in the same set.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.util.asSequence
import psdi.mbo.MboValue
import psdi.mbo.MboValueAdapter
import psdi.util.MXApplicationException
import psdi.util.MXException
import java.rmi.RemoteException

/**
 * If another option in the set already has this name (ignoring case), throw an exception.
 */
class FldNotifyOptionName(mv: MboValue) : MboValueAdapter(mv) {

    @Throws(MXException::class, RemoteException::class)
    override fun validate() {
        super.validate()
        val thisMboSet = getMboValue().getMbo().thisMboSet
        thisMboSet.asSequence().forEach {
            // The reference check skips the record being edited. For example, entering "Email"
            // when another record holds "EMAIL" throws, with the entered value as the second
            // message parameter.
            if (getMboValue().mbo != it && getMboValue().string.equals(it.getString("OPTIONNAME"), ignoreCase = true)) {
                val ss = arrayOf("option", getMboValue().string)
                throw MXApplicationException("informer", "duplicateName", ss)
            }
        }
    }

}
