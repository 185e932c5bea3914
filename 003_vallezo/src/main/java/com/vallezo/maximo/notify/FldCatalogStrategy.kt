/*
 * Ties DISPATCH to the strategy and rejects a missing strategy. EVENT forces DISPATCH to true and
 * locks it. Other strategies only unlock it and leave its current value.
 */
package com.vallezo.maximo.notify

import psdi.mbo.MboConstants
import psdi.mbo.MboValue
import psdi.mbo.MboValueAdapter
import psdi.util.MXApplicationException

class FldCatalogStrategy(mv: MboValue) : MboValueAdapter(mv) {
    override fun action() {
        super.action()
        if(mboValue.string == Catalog.Strategy.EVENT.toString()) {
            mboValue.mbo.setFieldFlag("DISPATCH", MboConstants.READONLY, true)
            // NOACCESSCHECK is needed because the field was just made read-only.
            mboValue.mbo.setValue("DISPATCH", true, MboConstants.NOACCESSCHECK)
        } else
            mboValue.mbo.setFieldFlag("DISPATCH", MboConstants.READONLY, false)
    }

    override fun validate() {
        super.validate()
        if (mboValue.isNull || mboValue.string.isEmpty())
            throw MXApplicationException(
                "informer", "strategyNotSpecified", arrayOf(mboValue.mbo.getString("CATALOG"))
            )
    }
}
