/*
 * Cascades deletion to records that a Maximo relationship delete does not reach, after the
 * parent's transaction commits. An owner Mbo calls onDelete to create and enlist one transactable,
 * and onUndelete withdraws it. After commit, the subclass hook queues targets as name, where
 * clause and flag, and the queue is drained on the notify service's informer context, where
 * failures are only logged.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.util.MboUtil
import com.vallezo.maximo.notify.util.notifyService
import kotlinx.coroutines.launch
import psdi.mbo.Mbo
import psdi.mbo.MboSetRemote
import psdi.mbo.SqlFormat
import psdi.server.MXServer
import psdi.txn.MXTransaction

/**
 * Use this to implement special deletion behavior requiring to cascade delete
 * for additional but non-related MBOs.
 */
open class DeleteTransactable<T: Mbo> constructor(
    protected val parentMbo: T
) : DefaultTransactable() {

    companion object {

        @JvmStatic
        fun<T: DeleteTransactable<*>> onDelete(owner: DeleteTransactableOwner<T>) {
            // The null check stops repeated deletes of the same owner from enlisting a second
            // transactable.
            if (owner.getDeleteTransactable() == null) {
                owner.setDeleteTransactable(owner.newDeleteTransactable())
                owner.getMXTransaction()!!.add(owner.getDeleteTransactable())
            }
        }

        @JvmStatic
        fun<T: DeleteTransactable<*>> onUndelete(owner: DeleteTransactableOwner<T>) {
            if (owner.getDeleteTransactable() != null) {
                owner.getMXTransaction()!!.remove(owner.getDeleteTransactable())
                owner.setDeleteTransactable(null)
            }
        }

        /**
         * Clears any QBE on the set, then deletes all of its members.
         */
        @JvmStatic
        fun resetDeleteAll(mboSet: MboSetRemote, flag: Long) {
            if (mboSet.hasQbe()) {
                mboSet.resetQbe()
                mboSet.reset()
            }
            mboSet.deleteAll(flag)
        }
    }

    private data class DeleteThis(
        val mboName: String,
        val whereClause: String,
        val flag: Long
    ) {
        /**
         * Captures the set's name and complete where clause at this point, so the later delete
         * needs no live MboSet.
         */
        constructor(mboSet: MboSetRemote, flag: Long) : this(mboSet.name, mboSet.completeWhere, flag)
    }

    private val deleteThese = mutableListOf<DeleteThis>()

    private fun deleteRelatedMbos() {
        deleteThese.forEach { dt ->
            val results = MboUtil.deleteExhaustively(parentMbo.userInfo, dt.mboName, dt.whereClause, dt.flag)
            // Example message: For ISDEVICE(DEVICEID=42), 3 of 4 ISTRACKING objects were
            // successfully deleted.
            val msg = String.format(
                "For %s(%s=%d), %d of %d %s objects were successfully deleted",
                parentMbo.name,
                parentMbo.uniqueIDName,
                parentMbo.uniqueIDValue,
                results.numberSuccessful,
                results.numberAttempted,
                results.mboName
            )
            if (results.hasErrors()) {
                // Errors can be flagged without any captured entries; otherwise only the first
                // entry's exception is attached to the log line.
                if (results.errors.isEmpty()) {
                    parentMbo.mboLogger.error(msg)
                } else {
                    parentMbo.mboLogger.error(msg, results.errors[0].exception)
                }
            } else {
                parentMbo.mboLogger.info(msg)
            }
        }
    }

    /**
     * For implementing finer grained cascading deletion.
     */
    protected open fun initializeDeleteRelatedMbos() {

    }

    /**
     * Queues the members of the given relationship for deletion once the transaction is committed.
     */
    protected fun addDeleteRelatedMbos(relationshipName: String, flag: Long) {

        var mboSet = parentMbo.getMboSet(relationshipName)
        // QBE is cleared and the set is reset so that completeWhere reflects the relationship
        // alone rather than any user filter.
        if (mboSet.hasQbe()) {
            mboSet.resetQbe()
        }
        mboSet.reset()
        deleteThese.add(DeleteThis(mboSet, flag))
    }

    protected fun addDeleteRelatedMbos(mboName: String, whereClause: String, flag: Long) {
        // SqlFormat fills bind variables such as :deviceid from the parent Mbo's attributes before
        // the clause is stored.
        val sf = SqlFormat(parentMbo, whereClause)
        deleteThese.add(DeleteThis(mboName, sf.format(), flag))
    }

    override fun fireEventsAfterDBCommit(transaction: MXTransaction?) {
        super.fireEventsAfterDBCommit(transaction)
        // Targets are queued only here, after commit, and the deletes are launched without
        // waiting, so the commit neither blocks on them nor fails because of them.
        initializeDeleteRelatedMbos()
        val mxServer = MXServer.getMXServer()
        mxServer.notifyService.informerContext
            .launch { deleteRelatedMbos() }
    }
}
