/*
 * Deletes a notify user and its session history. After the commit, it removes that user's
 * ISUSERNOTIFICATION rows for the same profile in a background coroutine. The coroutine runs under
 * the system user and reads USERID and NOTIFYID from the deleted record. fireEventsAfterDBCommit
 * does not wait for the coroutine to finish.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.util.MboUtil
import com.vallezo.maximo.notify.util.notifyService
import kotlinx.coroutines.launch
import psdi.mbo.MboConstants
import psdi.mbo.SqlFormat
import psdi.server.MXServer
import psdi.txn.MXTransaction

class NotifyUserDeleteTransactable(mbo: NotifyUser) : DeleteTransactable<NotifyUser>(mbo) {

    override fun initializeDeleteRelatedMbos() {
        super.initializeDeleteRelatedMbos()
        addDeleteRelatedMbos("SESSIONHISTORY", 0L)
    }

    /**
     * Matches rows by both USERID and NOTIFYID, so the user's notifications under other profiles
     * are kept. Sets DIRECTDELETE on each row before deleting it and passes 5 to the retrying
     * visitor.
     */
    private fun deleteUserNotification() {
        val sqlf = SqlFormat("userid = :1 and notifyid = :2")
        sqlf.setObject(1, "ISUSERNOTIFICATION", "USERID", parentMbo.getString("USERID"))
        sqlf.setLong(2, parentMbo.getLong("NOTIFYID"))
        MboUtil.visitMbosWithRetry(MXServer.getMXServer().systemUserInfo, "ISUSERNOTIFICATION", sqlf.format(), { userNotification ->
            userNotification.setValue("DIRECTDELETE", true)
            userNotification.delete(MboConstants.NOACCESSCHECK)
        }, 5)
    }

    override fun fireEventsAfterDBCommit(transaction: MXTransaction?) {
        super.fireEventsAfterDBCommit(transaction)
        // Delete the user notifications as a background job
        val mxServer = MXServer.getMXServer()
        val informerContext = mxServer.notifyService.informerContext
        // Launched on the service's informerContext, so a failure here cannot undo the delete that
        // was already committed.
        informerContext.launch {
            deleteUserNotification()
        }
    }

}
