/*
 * Transactable whose hooks all do nothing and whose validation always passes, so subclasses can
 * join a Maximo transaction by overriding only the phases they need, as DeleteTransactable does
 * for the after-commit phase.
 */
package com.vallezo.maximo.notify

import psdi.txn.MXTransaction
import psdi.txn.Transactable

open class DefaultTransactable : Transactable {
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

    override fun fireEventsAfterDB(transaction: MXTransaction?) {
    }

    override fun fireEventsAfterDBCommit(transaction: MXTransaction?) {
    }
}
