/*
 * Dialog bean that lists the uninitialized catalogs of the notify record open in the application
 * and activates that record now or later through the NOTIFY service. On initialize it empties its
 * own set, then copies six fields from each matching ISCATALOG row into new rows. Both actions
 * close the dialog by queueing dialogclose.
 */
package com.vallezo.maximo.webclient.beans.notifyadm

import com.vallezo.maximo.notify.NotifyServiceRemote
import com.vallezo.maximo.notify.util.MboSetRemoteClosableWrapper
import com.vallezo.maximo.notify.util.asSequence
import com.vallezo.maximo.notify.util.getNewMboSet
import java.rmi.RemoteException
import kotlin.io.use
import psdi.mbo.MboRemote
import psdi.mbo.SqlFormat
import psdi.server.MXServer
import psdi.util.MXException
import psdi.webclient.system.beans.DataBean
import psdi.webclient.system.controller.WebClientEvent

class CatalogInitializeBean : DataBean() {

    @Throws(MXException::class, RemoteException::class)
    override fun initialize() {
        super.initialize()

        // Clears rows left from an earlier open so the list holds only the current query's
        // results.
        mboSet.asSequence().forEach{
            mboSet.remove( it )
        }

        // :notifyid is bound from the application's main record, so only catalogs of that notify
        // record are read.
        val w = SqlFormat(app.appBean.mbo,"notifyid = :notifyid").format()
        val service = MXServer.getMXServer()
        val catalogSet = getNewMboSet("ISCATALOG", w, service.systemUserInfo, true)
        // The wrapper closes the ISCATALOG set when the block ends, even on an exception. Inside
        // it the where clause is narrowed to rows whose INITIALIZED is false.
        MboSetRemoteClosableWrapper(catalogSet).use {
            catalogSet.setWhere("($w) and " + SqlFormat("INITIALIZED = :1").apply { setBoolean(1, false) }.format())
            catalogSet.asSequence().forEach {
                mboSet.add().also { mbo: MboRemote ->
                    mbo.setValue("CATALOG", it.getString("CATALOG"))
                    mbo.setValue("CATALOGID", it.getLong("CATALOGID"))
                    mbo.setValue("DESCRIPTION", it.getString("DESCRIPTION"))
                    mbo.setValue("OBJECTNAME", it.getString("OBJECTNAME"))
                    mbo.setValue("REVISION", it.getLong("REVISION"))
                    mbo.setValue("NOTIFYID", it.getLong("NOTIFYID"))
                }
            }
        }
    }

    @Throws(MXException::class)
    fun activateNow(): Int {
        val service = MXServer.getMXServer().lookup("NOTIFY") as NotifyServiceRemote
        service.activateNow(app.appBean.mbo)
        // Reloads the table bound to this data bean id after immediate activation; activateLater
        // does no reload.
        app.getDataBean("1322004597593").reloadTable()
        clientSession.queueEvent(WebClientEvent("dialogclose", app.currentPageId, null, clientSession))
        return 1
    }

    @Throws(MXException::class)
    fun activateLater(): Int {
        val service = MXServer.getMXServer().lookup("NOTIFY") as NotifyServiceRemote
        service.initializeAndActivate(app.appBean.mbo)
        clientSession.queueEvent(WebClientEvent("dialogclose", app.currentPageId, null, clientSession))
        return 1
    }

}
