/*
 * Delete helper for PushReg that also deletes its related DEVICE records, skipping access checks.
 */
package com.vallezo.maximo.notify

import psdi.mbo.MboConstants

class PushRegDeleteTransactable(mbo : PushReg) : DeleteTransactable<PushReg>(mbo) {
    override fun initializeDeleteRelatedMbos() {
        super.initializeDeleteRelatedMbos()

        addDeleteRelatedMbos("DEVICE", MboConstants.NOACCESSCHECK)
    }
}
