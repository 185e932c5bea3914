/*
 * A Maximo MboSet that creates each of its records as a PushReg.
 */
package com.vallezo.maximo.notify

import psdi.mbo.Mbo
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet

class PushRegSet(ms: MboServerInterface) : MboSet(ms) {
    override fun getMboInstance(mboSet: MboSet): Mbo {
        return PushReg(mboSet)
    }
}
