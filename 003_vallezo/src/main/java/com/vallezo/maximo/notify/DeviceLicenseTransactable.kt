/*
 * Checks the device license after database writes and before commit in a transaction touching a
 * DeviceSet. It counts active devices, each OS and serial pair once, and hands the count to
 * LicenseManager while a bulletin-board label is posted.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.util.LicenseManager
import com.vallezo.maximo.notify.util.MboSetRemoteClosableWrapper

import psdi.server.MXServer
import psdi.txn.MXTransaction
import psdi.txn.Transactable
import psdi.util.MXException

class DeviceLicenseTransactable(val deviceSet: DeviceSet) : Transactable {
    companion object {
        const val BULLETIN_BOARD_LABEL = "informer.DeviceLicense"
    }

    override fun saveTransaction(transaction: MXTransaction?) {
    }

    override fun commitTransaction(transaction: MXTransaction?) {
    }

    override fun rollbackTransaction(transaction: MXTransaction?) {
    }

    override fun undoTransaction(transaction: MXTransaction?) {
    }

    override fun validateTransaction(transaction: MXTransaction?): Boolean {
        return true
    }

    override fun fireEventsBeforeDB(transaction: MXTransaction?) {
    }

    @Throws(MXException::class)
    override fun fireEventsAfterDB(transaction: MXTransaction?) {
        // An empty set skips the check entirely; the first member serves only as the owner of the
        // count query.
        val mbo = deviceSet.getMbo(0) ?: return

        try {
            MXServer.getBulletinBoard().post(BULLETIN_BOARD_LABEL)

            // NOT EXISTS keeps only the active row with the lowest DEVICEID for each os and
            // SERIALNUM, so active rows 7 and 9 sharing a pair count as one.
            val mboSet = mbo.getMboSet("\$deviceCount", "ISDEVICE",
                """active = 1 
                       AND NOT EXISTS (SELECT * 
                                       FROM isdevice b 
                                       WHERE b.os = isdevice.os 
                                         AND b.SERIALNUM = isdevice.SERIALNUM 
                                         AND b.DEVICEID < isdevice.DEVICEID 
                                         AND b.ACTIVE = 1)""")

            // The wrapper closes the temporary set once the count is taken; reset comes first so
            // count queries afresh.
            val deviceCount = MboSetRemoteClosableWrapper(mboSet).use {
                mboSet.reset()
                mboSet.count()
            }

            LicenseManager.requireValidLicenseForDeviceCount(deviceCount)
        } finally {
            // Removed in finally so the label does not linger if counting or the license check
            // throws.
            MXServer.getBulletinBoard().remove(BULLETIN_BOARD_LABEL)
        }
    }

    override fun fireEventsAfterDBCommit(transaction: MXTransaction?) {
    }
}
