/*
 * Link between a catalog and a device. On add it copies the catalog's id and revision from an
 * ISCATALOG owner. On save it checks whether the device's profile list holds the catalog's
 * notification number, then queues a push for every ISPUSHDEVICE row whose deviceuid matches the
 * device id.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.push.PushQueueManager
import com.vallezo.maximo.notify.util.MboUtil

import psdi.mbo.Mbo
import psdi.mbo.MboSet
import psdi.mbo.SqlFormat
import psdi.server.MXServer

class CatalogDevice(ms: MboSet?) : Mbo(ms), CatalogDeviceRemote {
    override fun add() {
        super.add()
        val parent = owner
        if (parent != null) {
            if (parent.name.equals("ISCATALOG", true)) {
                // The owner's unique id is stored as CATALOGID.
                setValue("CATALOGID", parent.uniqueIDValue)
                setValue("REVISION", parent.getLong("REVISION"))
            }
        }
    }

    override fun save() {
        super.save()
        // Device, notification and catalog values are read through relationships after super.save
        // completes.
        val deviceId = getLong("DEVICE.DEVICEID")
        val notifyNum = getString("CATALOG.NOTIFY.NOTIFYNUM")
        val catalog = getString("CATALOG.CATALOG")
        val partitionName = if (isNull("PARTITIONNAME")) null else getString("PARTITIONNAME")
        val langCode = getString("LANGCODE")
        val device = getMboSet("DEVICE").getMboForUniqueId(deviceId) as Device
        // Devices whose profile list lacks this notification number get no pushes.
        if (device.getProfileList().contains(notifyNum)) {
            val sf = SqlFormat("deviceuid = :1").apply { setLong(1, deviceId) }.format()
            MboUtil.visitMbosReadOnly(MXServer.getMXServer().systemUserInfo, "ISPUSHDEVICE", sf) { pushDevice ->
                if (toBeDeleted() && !this.getBoolean("ISDEVICERESET")) {
                    PushQueueManager.instance
                            .addQueuedItemForCatalog(pushDevice.getUniqueIDValue(), notifyNum, catalog, partitionName, langCode)
                } else if (toBeAdded()) {
                    PushQueueManager.instance
                            .addQueuedItemForTopicReg(pushDevice.getUniqueIDValue(), notifyNum, catalog, partitionName, langCode)
                }
            }
        }
    }
}
