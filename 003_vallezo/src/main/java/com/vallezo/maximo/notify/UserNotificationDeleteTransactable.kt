/*
 * Delete helper for UserNotification: beyond what the base class collects, its related
 * RETRIEVALTRACKING records are deleted without access checks.
 */
package com.vallezo.maximo.notify

import psdi.mbo.MboConstants

class UserNotificationDeleteTransactable(mbo : UserNotification) : DeleteTransactable<UserNotification>(mbo) {
    override fun initializeDeleteRelatedMbos() {
        super.initializeDeleteRelatedMbos()

        addDeleteRelatedMbos("RETRIEVALTRACKING", MboConstants.NOACCESSCHECK)
    }
}
