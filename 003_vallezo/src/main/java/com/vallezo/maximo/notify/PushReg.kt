/*
 * Business object for a push registration: init makes APPNAME and TYPE required, add copies an
 * owning notify record's unique ID into NOTIFYID, and delete and undelete report to
 * DeleteTransactable after the base operation. The helper it supplies, PushRegDeleteTransactable,
 * also deletes the related DEVICE records.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.push.PushProvider
import com.vallezo.maximo.notify.push.PushRegistry
import psdi.mbo.Mbo
import psdi.mbo.MboConstants
import psdi.mbo.MboSet

class PushReg(ms: MboSet?) : Mbo(ms), PushRegRemote, DeleteTransactableOwner<PushRegDeleteTransactable> {
	private var deleteTransactable: PushRegDeleteTransactable? = null
	override fun getDeleteTransactable() = deleteTransactable
	override fun setDeleteTransactable(transactable: PushRegDeleteTransactable?) { deleteTransactable = transactable }

	override fun init() {
		super.init()

		super.setFieldFlag("APPNAME", MboConstants.REQUIRED, true)
		super.setFieldFlag("TYPE", MboConstants.REQUIRED, true)
	}

	override fun add() {
		if (owner != null && owner is NotifyRemote) {
			// Set before super.add, and only when the record is created under a notify owner;
			// otherwise NOTIFYID is left untouched here.
			setValue("NOTIFYID", owner.getUniqueIDValue())
		}

		super.add()
	}

	override fun delete(flag: Long) {
		super.delete(flag)

		DeleteTransactable.onDelete(this)
	}

	override fun undelete() {
		super.undelete()

		DeleteTransactable.onUndelete(this)
	}

	override fun newDeleteTransactable(): PushRegDeleteTransactable = PushRegDeleteTransactable(this)

	fun getPushProvider(): PushProvider = PushRegistry.getPushProvider(this)
}
