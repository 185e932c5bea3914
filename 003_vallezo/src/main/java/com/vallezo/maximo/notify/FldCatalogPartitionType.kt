/*
 * Ties the partition columns to the partition type and rejects a missing type. Choosing
 * UNPARTITIONED locks and clears PARTITIONBYATTR and PARTITIONERCLASS. Any other type unlocks both
 * without restoring their old values.
 */
package com.vallezo.maximo.notify

import psdi.mbo.MboConstants
import psdi.mbo.MboValue
import psdi.mbo.MboValueAdapter
import psdi.util.MXApplicationException

class FldCatalogPartitionType(mv: MboValue) : MboValueAdapter(mv) {
    override fun action() {
        super.action()
        if(mboValue.string == Catalog.PartitionType.UNPARTITIONED.toString()) {
            mboValue.mbo.setFieldFlag("PARTITIONBYATTR", MboConstants.READONLY, true)
            mboValue.mbo.setFieldFlag("PARTITIONERCLASS", MboConstants.READONLY, true)
            // NOACCESSCHECK lets these nulls go through even though both fields were just made
            // read-only.
            mboValue.mbo.setValueNull("PARTITIONBYATTR", MboConstants.NOACCESSCHECK)
            mboValue.mbo.setValueNull("PARTITIONERCLASS", MboConstants.NOACCESSCHECK)
        } else {
            mboValue.mbo.setFieldFlag("PARTITIONBYATTR", MboConstants.READONLY, false)
            mboValue.mbo.setFieldFlag("PARTITIONERCLASS", MboConstants.READONLY, false)
        }
    }

    override fun validate() {
        super.validate()
        // Null and empty are both rejected, and the error names this record's CATALOG value.
        if (mboValue.isNull || mboValue.string.isEmpty())
            throw MXApplicationException(
                "informer", "partitionTypeNotSpecify", arrayOf(mboValue.mbo.getString("CATALOG"))
            )
    }
}
