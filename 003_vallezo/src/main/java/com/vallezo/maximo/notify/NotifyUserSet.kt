/*
 * Record set for notify users that applies a license limit on how many distinct enabled user ids
 * there are. canAdd enforces the limit, and addAtIndex posts a bulletin board flag for the length
 * of each add. The companion counts users who will be enabled: distinct user ids that are pending
 * in this set plus enabled ids already in ISNOTIFYUSER.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.util.LicenseManager
import com.vallezo.maximo.notify.util.asSequence
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import psdi.mbo.Mbo
import psdi.mbo.MboRemote
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet
import psdi.mbo.MboSetRemote
import psdi.server.MXServer
import psdi.util.MXException
import java.rmi.RemoteException

class NotifyUserSet(ms: MboServerInterface?) : MboSet(ms) {


    @Throws(MXException::class, RemoteException::class)
    override fun getMboInstance(mboSet: MboSet): Mbo {
        return NotifyUser(mboSet)
    }

    @Throws(MXException::class, RemoteException::class)
    override fun addAtIndex(accessModifier: Long, ind: Int): MboRemote {
        try {
            // The flag is removed in finally, so it is cleared even when the add throws.
            MXServer.getBulletinBoard().post(BULLETIN_BOARD_NOTIFY_USER_ADD);
            return super.addAtIndex(accessModifier, ind);
        } finally {
            MXServer.getBulletinBoard().remove(BULLETIN_BOARD_NOTIFY_USER_ADD);
        }
    }

    @Throws(MXException::class)
    override fun canAdd() {
        super.canAdd()
        NotifyUserSet.enforceUserCount(this)
    }

    companion object {
        const val BULLETIN_BOARD_NOTIFY_USER_ADD = "informer.NotifyUserAdd"

        /**
         * Throws through LicenseManager when the count exceeds the license, while
         * checkLicenseForUserCount only returns a result.
         */
        @Throws(MXException::class)
        fun enforceUserCount(notifyUserSet: MboSetRemote) {
            LicenseManager.requireValidLicenseForCount(getUserCount(notifyUserSet));
        }

        @Throws(MXException::class)
        fun checkLicenseForUserCount(notifyUserSet: MboSetRemote, extra: Int = 0): Boolean {
            // extra adds users that are not yet in the set. For example, 12 counted plus extra 1
            // checks 13.
            return LicenseManager.checkLicenseForCount(getUserCount(notifyUserSet) + extra);
        }

        @Throws(MXException::class)
        fun getUserCount(notifyUserSet: MboSetRemote): Int {
            // Counts rows that are new and enabled, or whose DISABLED flag was changed to false.
            // Duplicate user ids collapse to one.
            val newUsers = notifyUserSet.asSequence()
                .filter {
                    (it.toBeAdded() && !it.getBoolean("DISABLED")) ||
                            (it.isModified("DISABLED") && !it.getBoolean("DISABLED"))
                }
                .map { it.getString("USERID") }.toSortedSet()
            val maxDb = DbConnectionManager.getInstance().maximoConnection
            return if (newUsers.isEmpty())
                // The !! throws if the query returns no value.
                maxDb.queryForInt("SELECT COUNT(DISTINCT userid) FROM isnotifyuser WHERE disabled=0")!!
            else
                newUsers.size + maxDb.queryForInt("SELECT COUNT(DISTINCT userid) FROM isnotifyuser WHERE disabled=0 and userid NOT IN (${
                    newUsers.joinToString(
                        "','",
                        "'",
                        "'"
                    ) { "$it".replace("'", "''") }
                })")!!
        }
    }
}
