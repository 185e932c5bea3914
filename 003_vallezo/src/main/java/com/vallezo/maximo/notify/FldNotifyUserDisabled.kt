/*
 * Validates the disabled flag of a notification user. When the flag is being cleared, it checks in
 * order that the linked user exists with an acceptable status, that the user can reach the
 * profile's applications, and that enough licenses remain. The first check that fails is thrown as
 * an application error.
 */
package com.vallezo.maximo.notify

import psdi.app.signature.MaxUserRemote
import psdi.mbo.MboValue
import psdi.mbo.MboValueAdapter
import psdi.server.MXServer
import psdi.util.MXApplicationException
import psdi.util.MXException
import java.rmi.RemoteException

/**
 * When enabling a user, verify the user's status, application access and available licenses.
 * The checks are skipped while a user add is posted on the bulletin board.
 */
class FldNotifyUserDisabled(mv: MboValue) : MboValueAdapter(mv) {

    @Throws(MXException::class, RemoteException::class)
    override fun validate() {
        super.validate()
        // The checks run only when the new value is false and no user add is posted, so setting
        // the flag to true never triggers them.
        if (!MXServer.getBulletinBoard().isPosted("informer.NotifyUserAdd") && !mboValue.boolean) {
            verifyUserStatus()
            verifyApplicationAccess()
            verifyLicense()
        }
    }

    @Throws(MXException::class, RemoteException::class)
    private fun verifyUserStatus() {
        // An empty MAXUSER relationship gives null, which becomes the userDoesNotExist error
        // before the status check is reached.
        val maxUser = mboValue.mbo.getMboSet("MAXUSER").getMbo(0) as MaxUserRemote? ?: throw MXApplicationException("informer", "disabled.userDoesNotExist")

        if (!SecurityUserChangeListener.verifyUserStatus(maxUser)) {
            throw MXApplicationException("informer", "disabled.invalidUserStatus", arrayOf(maxUser.getString("STATUS")))
        }
    }

    @Throws(MXException::class, RemoteException::class)
    private fun verifyLicense() {
        val thisMboSet = mboValue.mbo.thisMboSet
        if (!NotifyUserSet.checkLicenseForUserCount(thisMboSet)) {
            throw MXApplicationException("informer", "disabled.insufficientLicenses")
        }
    }

    @Throws(MXException::class, RemoteException::class)
    private fun verifyApplicationAccess() {
        val userId = getMboValue("USERID").string
        // The first record of the NOTIFY relationship is the profile whose applications are
        // checked.
        val apps = SecurityChangeListener.getApplicationsForProfile(mboValue.mbo.getMboSet("NOTIFY").getMbo(0))
        if (!SecurityChangeListener.hasSufficientAccess(userId, apps)) {
            throw MXApplicationException("informer", "disabled.insufficientAccess")
        }
    }
}
