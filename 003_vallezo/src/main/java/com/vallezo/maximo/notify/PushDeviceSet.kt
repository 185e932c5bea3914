/*
 * A Maximo MboSet that creates each of its records as a PushDevice.
 */
package com.vallezo.maximo.notify

import psdi.mbo.Mbo
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet

class PushDeviceSet(ms: MboServerInterface) : MboSet(ms) {
    override fun getMboInstance(mboSet: MboSet): Mbo {
        return PushDevice(mboSet)
    }
}
