package com.vallezo.maximo.notify.queue.catalog

/**
 * Saves the given table stamps.
 * @param stampsToSave The [TableStamp]s to persist
 */
private class TableStampSave(private val stampsToSave: List<TableStamp>) : () -> Unit {
    /**
     * The whole list is passed to the repository in a single call.
     */
    override fun invoke() {
        TableStampRepo.save(stampsToSave)
    }
}
