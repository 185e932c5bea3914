/*
 * Contract that lets DeleteTransactable.onDelete and onUndelete create, store, clear and enlist
 * one transactable per owning Mbo.
 */
package com.vallezo.maximo.notify

import java.rmi.RemoteException

import psdi.txn.MXTransaction

interface DeleteTransactableOwner<T: DeleteTransactable<*>> {
    fun newDeleteTransactable(): T

    fun getDeleteTransactable(): T?

    fun setDeleteTransactable(transactable: T?)

    @Throws(RemoteException::class)
    fun getMXTransaction(): MXTransaction?
}
