package com.vallezo.maximo.notify

class NotifyCommandDeleteTransactable(mbo: NotifyCommand) : DeleteTransactable<NotifyCommand>(mbo) {
    override fun initializeDeleteRelatedMbos() {
        super.initializeDeleteRelatedMbos()
        // Deleting a command also removes its COMMANDLOG and COMMANDHISTORY rows.
        addDeleteRelatedMbos("COMMANDLOG", 2)
        addDeleteRelatedMbos("COMMANDHISTORY", 2)
    }
}
