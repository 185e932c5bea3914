package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.util.asSequence
import psdi.mbo.MboValue
import psdi.mbo.MboValueAdapter
import psdi.mbo.SqlFormat
import kotlin.math.max

/**
 * Rules for setting the version number of a resource:
 *  1. If the resource name hasn't changed, restore the initial version number.
 *  2. Otherwise, take the highest version among other resources of the same notification with matching
 *     name and langcode, both in the current set and in the database, and add one to it.
 */
class FldNotifyResourceName(valueAdapter: MboValue) : MboValueAdapter(valueAdapter) {

    override fun action() {
        super.action()
        // Renaming back to the initial name restores the initial version instead of bumping it
        // again.
        if (getMboValue("NAME").string == getMboValue("NAME").initialValue.asString()) {
            getMboValue("VERSION").setValue(getMboValue("VERSION").initialValue.asInt())
        } else {
            val thisMboSet = getMboValue().mbo.thisMboSet
            // Scans rows already in the set, including unsaved ones; -1 when none match.
            val version = thisMboSet.asSequence().filter(fun(other): Boolean {
                return getMboValue("NOTIFYID").long == other.getLong("NOTIFYID") &&
                        getMboValue("NOTIFYRESOURCEID").long != other.getLong("NOTIFYRESOURCEID") &&
                        getMboValue("NAME").string.contentEquals(other.getString("NAME")) &&
                        getMboValue("LANGCODE").string.contentEquals(other.getString("LANGCODE"))
            }).maxByOrNull { it.getInt("VERSION") }?.getInt("VERSION") ?: -1

            // Also checks saved rows that may not be loaded in the set, excluding this record by
            // its id.
            val sqlFormat = SqlFormat(getMboValue().mbo, "notifyid = :notifyid \n" +
                    "and name = :name \n" +
                    "and langcode = :langcode \n" +
                    "and notifyresourceid <> :notifyresourceid")
            val mboSet = getMboValue().mbo.getMboSet("\$maxversion", "ISNOTIFYRESOURCE", sqlFormat.format())
            // Descending order puts the highest version at row 0.
            mboSet.orderBy = "VERSION DESC"
            val mbo = mboSet.getMbo(0)
            val maxversion = mbo?.getInt("VERSION") ?: -1
            // Set max 2 and database max 3 give version 4; with no matches anywhere both are -1,
            // giving 0.
            getMboValue("VERSION").setValue(max(maxversion, version) + 1)

        }

    }

}
