/*
 * After a device is deleted, removes the ISTRACKING and ISSESSIONHISTORY rows whose deviceid
 * matches that device.
 */
package com.vallezo.maximo.notify

class DeviceDeleteTransactable(mbo: Device) : DeleteTransactable<Device>(mbo) {
    override fun initializeDeleteRelatedMbos() {
        super.initializeDeleteRelatedMbos()
        addDeleteRelatedMbos("ISTRACKING", "deviceid = :deviceid", 0L)
        addDeleteRelatedMbos("ISSESSIONHISTORY", "deviceid = :deviceid", 0L)
    }
}
