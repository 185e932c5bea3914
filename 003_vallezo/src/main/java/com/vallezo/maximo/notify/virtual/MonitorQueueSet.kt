/*
 * Builds a one-row summary of the notification queue. init takes the counts from
 * NotificationJobManager.queueCounts and copies them into a single generic non-persistent row.
 * When the server reports admin mode, it also adds a warning message to that row.
 */
package com.vallezo.maximo.notify.virtual

import com.vallezo.maximo.notify.err.InformerException
import com.vallezo.maximo.notify.queue.notification.NotificationJobManager

import java.rmi.RemoteException

import psdi.mbo.Mbo
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet
import psdi.mbo.NonPersistentMboSet
import psdi.mbo.custapp.NonPersistentCustomMbo
import psdi.server.MXServer
import psdi.util.MXException

class MonitorQueueSet(ms: MboServerInterface) : NonPersistentMboSet(ms) {

    private val notificationJobManager = NotificationJobManager

    @Throws(MXException::class, RemoteException::class)
    override fun getMboInstance(set: MboSet): Mbo {
        return NonPersistentCustomMbo(set)
    }

    @Throws(RemoteException::class, MXException::class)
    override fun init() {
        super.init()
        // Any failure from the count query, checked or not, is rethrown as InformerException with
        // the sqlError key.
        val data = try {
            notificationJobManager.queueCounts()
        } catch (t: Throwable) {
            throw InformerException("sqlError", t)
        }
        this.add().apply {
            setValue("TOTALCOUNT", data.countTotal)
            setValue("ACTIVECOUNT", data.countActive)
            setValue("USERREFRESHCOUNT", data.countUserRefresh)
            setValue("ERRORCOUNT", data.countError)
            // A missing last-added date is stored as an explicit null value rather than being left
            // untouched.
            if (data.lastDateAdded == null)
                setValueNull("LASTDATEADDED")
            else
                setValue("LASTDATEADDED", data.lastDateAdded)

            // ADMINWARNING stays unset unless admin mode is on, and its text comes from the
            // informer message group.
            if (MXServer.getMXServer().isAdminModeOn(true)) {
                val msg = MXServer.getMXServer().maxMessageCache.getMessage("informer", "adminModeWarning").message
                setValue("ADMINWARNING", msg)
            }
        }
    }


}
