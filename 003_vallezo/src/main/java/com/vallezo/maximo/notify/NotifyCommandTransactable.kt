/*
 * Checks, while a notify command save is being processed, that command names and class names still
 * pair one to one. The only work happens in fireEventsAfterDB; the other transaction callbacks do
 * nothing, and validation always passes. fireEventsAfterDB reads the first record of the wrapped
 * NotifyCommandSet and uses it to open a filtered ISNOTIFYCOMMAND set. Any names that clash raise
 * an application error out of the save.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.util.MboSetRemoteClosableWrapper
import com.vallezo.maximo.notify.util.asSequence
import psdi.txn.MXTransaction
import psdi.txn.Transactable
import psdi.util.MXApplicationException

class NotifyCommandTransactable(val notifyCommandSet: NotifyCommandSet) : Transactable {
    override fun saveTransaction(mxTransaction: MXTransaction?) {
    }

    override fun commitTransaction(mxTransaction: MXTransaction?) {
    }

    override fun rollbackTransaction(mxTransaction: MXTransaction?) {
    }

    override fun undoTransaction(mxTransaction: MXTransaction?) {
    }

    override fun validateTransaction(mxTransaction: MXTransaction?): Boolean {
        return true
    }

    override fun fireEventsBeforeDB(mxTransaction: MXTransaction?) {
    }

    override fun fireEventsAfterDB(mxTransaction: MXTransaction?) {
        // When the set has no first record, the duplicate check is skipped.
        val mbo = notifyCommandSet.getMbo(0)
        if (mbo != null) {
            // Check for duplicates of classname or name
            val dupes = MboSetRemoteClosableWrapper(
                mbo.getMboSet(
                    "\$duplicates", "ISNOTIFYCOMMAND",
                    """   EXISTS (SELECT * 
           FROM isnotifycommand b 
           WHERE ISNOTIFYCOMMAND.name = b.name 
             AND ISNOTIFYCOMMAND.CLASSNAME <> b.classname)
OR EXISTS (SELECT * 
           FROM isnotifycommand b 
           WHERE ISNOTIFYCOMMAND.classname = b.classname 
             AND ISNOTIFYCOMMAND.name <> b.name)                """
                )
            )
                .use {
                    // reset() discards any cached rows, so the filter is evaluated against the
                    // database when the set is read.
                    it.mboSet.reset()
                    // One name can match several rows. For example, name A stored with class names
                    // X and Y matches twice, and toSortedSet keeps A once, in sorted order.
                    it.mboSet.asSequence().map { mbo -> mbo.getString("NAME") }.sortedBy { name -> name }
                        .toSortedSet()
                }
            if (dupes.isNotEmpty()) {
                // joinToString uses ", " as its default separator. Clashes on names A and B give
                // the message argument "A, B".
                throw MXApplicationException("informer", "duplicateCommand", arrayOf(dupes.joinToString { it }))
            }
        }
    }

    override fun fireEventsAfterDBCommit(mxTransaction: MXTransaction?) {
    }
}
