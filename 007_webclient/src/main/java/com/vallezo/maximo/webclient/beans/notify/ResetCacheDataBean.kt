/*
 * Dialog bean that reloads chosen server caches. NOTIFYCACHE, set to true on initialize, reloads
 * the profile manager and notify class caches. QUEUEPROCESSORS reloads the queue processor cache,
 * and the dialog is then closed with dialogok.
 */
package com.vallezo.maximo.webclient.beans.notify

import com.vallezo.maximo.notify.queue.QueueProcessorsCache.QueueType
import java.rmi.RemoteException
import psdi.server.MXServer
import psdi.util.MXException
import psdi.webclient.system.beans.DataBean
import psdi.webclient.system.controller.WebClientEvent
import psdi.webclient.system.runtime.WebClientRuntime

class ResetCacheDataBean : DataBean() {
    @Throws(MXException::class, RemoteException::class)
    override fun initialize() {
        super.initialize()
        mbo.setValue("NOTIFYCACHE", true)
    }

    @Throws(MXException::class, RemoteException::class)
    fun dialogreset(): Int {
        val mxServer = MXServer.getMXServer()

        // Only the first matching branch runs. With both flags set, INFPROCS is reloaded only for
        // the NOTIFICATION queue type, while QUEUEPROCESSORS alone reloads it with no type
        // argument.
        when {
            mbo.getBoolean("NOTIFYCACHE") && mbo.getBoolean("QUEUEPROCESSORS") -> {
                mxServer.reloadMaximoCache("ISPROFILEMANAGER", true)
                mxServer.reloadMaximoCache("NOTIFYCLASSES", true)
                mxServer.reloadMaximoCache("INFPROCS", QueueType.NOTIFICATION.toString(), true)
            }
            mbo.getBoolean("NOTIFYCACHE") -> {
                mxServer.reloadMaximoCache("ISPROFILEMANAGER", true)
                mxServer.reloadMaximoCache("NOTIFYCLASSES", true)
            }
            mbo.getBoolean("QUEUEPROCESSORS") -> {
                mxServer.reloadMaximoCache("INFPROCS", true)
            }
        }

        return WebClientRuntime.sendEvent(WebClientEvent("dialogok", app.currentPageId,
                null, clientSession))
    }
}
