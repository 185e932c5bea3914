/*
 * Gives Maximo record access bound to one UserInfo: it opens MboSets, finds single records by
 * unique id, creates records, and hands them to caller blocks. Most helpers go through
 * useNewMboSet, so the set is closed by MboSetRemoteClosableWrapper even when the block throws.
 * The single-record visitors save the set only after the block returns. The retry helpers repeat
 * the whole open, find, modify and save cycle when MXRowUpdateException is thrown.
 */
package com.vallezo.maximo.notify.util

import com.vallezo.maximo.notify.err.NoSuchRecordException
import com.vallezo.maximo.notify.util.MboUtil.MboIterationResults
import com.vallezo.maximo.notify.util.NotifyUtil.MboVisitor
import psdi.mbo.Mbo
import psdi.mbo.MboConstants
import psdi.mbo.MboRemote
import psdi.mbo.MboSetRemote
import psdi.mbo.SqlFormat
import psdi.security.UserInfo
import psdi.server.MXServer
import psdi.util.MXRowUpdateException

class MboInterface private constructor(val userInfo: UserInfo) {

    inline fun <R> useNewMboSet(mboName: String, whereClause: String? = null, discardable: Boolean = false, block: (MboSetRemote) -> R): R {
        val mboSet = getNewMboSet(mboName, whereClause, discardable)
        return MboSetRemoteClosableWrapper(mboSet).use { block(mboSet) }
    }

    inline fun <reified T : MboSetRemote, R> useNewTypedMboSet(mboName: String, whereClause: String? = null, discardable: Boolean = false, block: (T) -> R): R {
        val mboSet = getNewMboSet(mboName, whereClause, discardable)
        return MboSetRemoteClosableWrapper(mboSet).use {
            // The type check runs inside use, so a failed require still closes the set before the
            // IllegalArgumentException propagates.
            require(mboSet is T)
            block(mboSet)
        }
    }

    /**
     * The caller owns the returned set and must close it. If setting the flag or the where clause
     * fails, the set is cleaned up and cleared before the exception is rethrown.
     */
    fun getNewMboSet(mboName: String, whereClause: String? = null, discardable: Boolean = false) : MboSetRemote {
        val mboSet = MXServer.getMXServer().getMboSet(mboName, userInfo)
        try {
            if (discardable) {
                // flag DISCARDABLE marks the set as discardable
                mboSet.setFlag(MboConstants.DISCARDABLE, true)
            }
            whereClause?.let { mboSet.setWhere(SqlFormat(it).format()) }
        } catch(e: Exception) {
            mboSet.cleanup()
            mboSet.clear()
            throw e
        }
        return mboSet
    }

    @Throws(MXRowUpdateException::class)
    inline fun visitSingleMboWithRetry(mboName: String, uniqueId: Long, concurrentModificationRetries: Int, block: (MboRemote) -> Unit) : Boolean {
        var successful = false
        var rowUpdateExceptionThisTime: MXRowUpdateException? = null
        var rowUpdateExceptionToReport: MXRowUpdateException? = null
        var attempts = 0
        // The loop makes at most concurrentModificationRetries + 1 attempts, so 2 retries gives up
        // to 3 attempts. It stops early only on true. A missing record returns false, so every
        // attempt is used.
        while (!successful && attempts <= concurrentModificationRetries) {
            try {
                successful = visitSingleMbo(mboName, uniqueId, block)
                rowUpdateExceptionThisTime = null // clear out any exception from the last round just in case this is the last good save
            } catch (e: MXRowUpdateException) {
                rowUpdateExceptionThisTime = e
            }
            attempts++
        }
        // Only the exception from the final attempt matters, because a later clean attempt resets
        // it to null. Earlier failures followed by a success or a miss end in a plain return.
        if (rowUpdateExceptionThisTime != null) {
            rowUpdateExceptionToReport = rowUpdateExceptionThisTime
        }
        if (rowUpdateExceptionToReport != null) {
            throw rowUpdateExceptionToReport
        }
        return successful
    }

    @Throws(NoSuchRecordException::class, MXRowUpdateException::class)
    inline fun<R> visitSingleMboWithRetryOrThrow(mboName: String, uniqueId: Long, concurrentModificationRetries: Int, block: (MboRemote) -> R) : R {
        var attempts = 0
        while (true) {
            try {
                return visitSingleMboOrThrow(mboName, uniqueId, block)
            } catch (e: MXRowUpdateException) {
                // The counting differs from visitSingleMboWithRetry: 3 retries gives 3 attempts in
                // total, and 0 or 1 gives a single attempt. NoSuchRecordException is not caught,
                // so a missing record fails at once without a retry.
                if (++attempts >= concurrentModificationRetries) {
                    throw e
                }
            }
        }
    }

    @Throws(NoSuchRecordException::class)
    inline fun<T> visitSingleMboOrThrow(mboName: String, uniqueId: Long, block: (MboRemote) -> T) : T {
        return useNewMboSet(mboName) { mboSet ->
            val mbo = mboSet.getMboForUniqueId(uniqueId) ?: throw NoSuchRecordException(mboName, uniqueId)
            val result = block(mbo)
            mboSet.save()
            result
        }
    }

    /**
     * Returns false without calling the block or saving when the id is not found.
     */
    inline fun visitSingleMbo(mboName: String, uniqueId: Long, block: (MboRemote) -> Unit) : Boolean {
        return useNewMboSet(mboName) { mboSet ->
            mboSet.getMboForUniqueId(uniqueId)?.let {
                block(it)
                mboSet.save()
                true
            } ?: false
        }
    }

    /**
     * The set comes straight from MXServer with no flag or where clause. The added record is saved
     * after the block fills it in.
     */
    inline fun createMbo(mboName: String, block: (MboRemote) -> Unit) {
        val mboSet = MXServer.getMXServer().getMboSet(mboName, userInfo)
        MboSetRemoteClosableWrapper(mboSet).use {
            block(mboSet.add())
            mboSet.save()
        }
    }

    inline fun visitMbosExhaustively(mboName: String, whereClause: String, crossinline visitor: (Mbo) -> Unit) : MboIterationResults {
        return MboUtil.visitMbosExhaustively(userInfo,mboName, whereClause, object : MboVisitor {
            override fun visit(mbo: MboRemote) {
                // Casts to the concrete Mbo class, so a set yielding another MboRemote
                // implementation fails with ClassCastException.
                visitor(mbo as Mbo)
            }
        })
    }

    fun deleteExhaustively(mboName: String, whereClause: String, flags: Long = 0) : MboIterationResults {
        return MboUtil.deleteExhaustively(userInfo, mboName, whereClause, flags)
    }

    inline fun <R> mapSingleMbo(mboName: String, uniqueId: Long, readOnly: Boolean = false, block: (MboRemote?) -> R): R {
        // readOnly also marks the set discardable. A read-only call, or a missing record, skips
        // the save.
        return useNewMboSet(mboName, discardable = readOnly) { mboSet ->
            val mbo = mboSet.getMboForUniqueId(uniqueId)
            if (mbo == null) {
                block(null)
            } else if (readOnly) {
                block(mbo)
            } else {
                block(mbo).also { mboSet.save() }
            }
        }
    }

    inline fun <T> mapSingleMbo(mboName: String, whereClause: String?, discardable: Boolean = false, block: (MboRemote?) -> T): T {
        return useNewMboSet(mboName, whereClause, discardable) { mboSet ->
            val result = block(mboSet.getMbo(0))
            if (!discardable) {
                mboSet.save()
            }
            result
        }
    }

    companion object {
        /**
         * With no UserInfo given, the system user is used.
         */
        fun obtain(userInfo: UserInfo? = null): MboInterface {
            return MboInterface(userInfo ?: MXServer.getMXServer().systemUserInfo)
        }
    }
}
