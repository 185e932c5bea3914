/*
 * When a NotifyCommand is deleted, its COMMANDLOG and COMMANDHISTORY records are deleted as well
 * without access checks, in addition to whatever the parent registers.
 */
package com.vallezo.maximo.notify

import psdi.mbo.MboConstants

class NotifyCommandDeleteTransactable(mbo: NotifyCommand) : DeleteTransactable<NotifyCommand>(mbo) {
    override fun initializeDeleteRelatedMbos() {
        super.initializeDeleteRelatedMbos()
        addDeleteRelatedMbos("COMMANDLOG", MboConstants.NOACCESSCHECK)
        addDeleteRelatedMbos("COMMANDHISTORY", MboConstants.NOACCESSCHECK)
    }
}
