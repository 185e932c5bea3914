/*
 * Builds a single read-only record describing the installed license and the product version. setup
 * fills the row created by the superclass: INFVERSION is always set, the license fields only when
 * LicenseManager returns a license. A missing-license error is absorbed, so the record still opens
 * and shows the version. Afterwards the record and all listed fields are locked.
 */
package com.vallezo.maximo.notify.virtual

import com.vallezo.maximo.notify.util.LicenseManager
import com.vallezo.maximo.notify.util.NotifyUtil
import psdi.mbo.Mbo
import psdi.mbo.MboRemote
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet
import psdi.mbo.NonPersistentMbo
import psdi.mbo.NonPersistentMboSet
import psdi.util.MXException
import java.time.ZoneId
import java.util.Date

internal class LicenseDetailSet(ms: MboServerInterface) : NonPersistentMboSet(ms) {

    override fun getMboInstance(p0: MboSet?): Mbo {
        return NonPersistentMbo(p0!!)
    }

    override fun setup(): MboRemote? {
        val mr = super.setup()
        mr.setValue("INFVERSION", NotifyUtil.getVersion())
        try {
            val license = LicenseManager.getLicense()
            if (null!=license) {
                mr.setValue("USERS", license.getUserCount())
                mr.setValue("DEVICES", license.getDeviceCount())
                mr.setValue("DEVELOPMENT", license.isForDevelopment())
                mr.setValue("LICENSEE", license.getLicensee())
                // A license without an expiry date gets an explicit null in EXPIRATION.
                if (null==license.getExpDate()) {
                    mr.setValueNull("EXPIRATION")
                } else {
                    // The expiry day becomes midnight in the server's default zone, so a license
                    // ending on a given day shows that day at 00:00 local time.
                    mr.setValue(
                        "EXPIRATION",
                        Date.from(
                            license.getExpDateAsLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant() ))
                }
                mr.setValue("APPLICATIONS", license.getApplicationList())
                mr.setValue("LICVERSION", license.getVersion())
            }
        } catch (e: MXException) {
            // Errors in the informer group or with key missingLicense are swallowed, leaving
            // whatever fields were already set; any other MXException propagates.
            if (e.errorGroup == "informer" || e.errorKey == "missingLicense") {
                //..graceful handling. No further action
            } else {
                throw e
            }
        }
        // 7L: read-only
        mr.setFlag(7L, true)
        // The fields are locked even when no license was found, so blank license fields cannot be
        // typed into.
        mr.setFieldFlag(
            arrayOf("USERS", "DEVICES", "DEVELOPMENT", "LICENSEE", "EXPIRATION", "APPLICATIONS", "LICVERSION", "INFVERSION"),
            7L, true
        )
        return mr
    }
}
