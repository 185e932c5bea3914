/*
 * Backs a Maximo screen that monitors the notification, catalog and push processing queues and
 * lets a user free stuck jobs or act on selected queue entries. Each action method returns 1, and
 * most end in refresh(), which reloads the sibling data beans looked up in the app by fixed names,
 * then this bean's own set. Reset actions ask a repository or the job manager to free active or
 * failed jobs and rethrow failures as MXException. Catalog resets also wake the catalog queue
 * through the NOTIFY service. Delete and retry actions mark the selected rows of a detail bean,
 * then execute that bean's non-persistent set so the marks take effect.
 */
package com.vallezo.maximo.webclient.beans.notifyadm

import com.vallezo.maximo.notify.NotifyService
import com.vallezo.maximo.notify.err.InformerSqlException
import com.vallezo.maximo.notify.err.toMXException
import com.vallezo.maximo.notify.push.PushQueueRepo
import com.vallezo.maximo.notify.push.PushService
import com.vallezo.maximo.notify.queue.catalog.CatalogJobRepo
import com.vallezo.maximo.notify.queue.notification.NotificationJobManager
import com.vallezo.maximo.notify.virtual.MonitorQueueDetailRemote
import java.rmi.RemoteException
import java.sql.SQLException
import psdi.mbo.NonPersistentMboSet
import psdi.server.MXServer
import psdi.util.MXException
import psdi.webclient.system.beans.DataBean

class ManageProcessingQueueBean : DataBean() {
    private val catalogJobRepo = CatalogJobRepo
    private val notificationJobManager = NotificationJobManager

    @Throws(MXException::class, RemoteException::class)
    override fun initialize() {
        super.initialize()
        // Puts the current record on the first row of the freshly initialized set.
        mboSet.moveFirst()
    }

    @Throws(MXException::class, RemoteException::class)
    fun refresh(): Int {
        // The summary beans are only reset before redrawing, while the beans below reload their
        // tables.
        app.getDataBean("queuemonitor").run {
            reset()
            refreshTable()
        }
        app.getDataBean("catalogqueuemonitor").run {
            reset()
            refreshTable()
        }

        app.getDataBean("procmon").run {
            reloadTable()
            refreshTable()
        }

        app.getDataBean("pushqueuemonitor").run {
            reloadTable()
            refreshTable()
        }

        // The detail beans reset their set before reloadTable so the reload reads current queue
        // data and not cached rows.
        app.getDataBean("notificationqueuedetailmonitor").run {
            mboSet.reset()
            reloadTable()
            refreshTable()
        }
        app.getDataBean("catalogqueuedetailmonitor").run {
            mboSet.reset()
            reloadTable()
            refreshTable()
        }
        app.getDataBean("pushqueuedetailmonitor").run {
            mboSet.reset()
            reloadTable()
            refreshTable()
        }

        // This bean's own set is refreshed last, after all sibling beans.
        mboSet.run {
            reset()
            refreshTable()
        }

        // 1 is the value Maximo event handlers return to mark the event as handled.
        return 1
    }

    @Throws(MXException::class, RemoteException::class)
    fun resetactive(): Int {
        // Any Throwable, not just SQLException, is caught here and rethrown as an MXException
        // carrying the given label.
        try {
            notificationJobManager.freeJobsActive()
        } catch (e: Throwable) {
            throw e.toMXException("Reset active Notification jobs")
        }
        return refresh()
    }

    @Throws(MXException::class, RemoteException::class)
    fun reseterror(): Int {
        try {
            notificationJobManager.freeJobsInError()
        } catch (e: Throwable) {
            throw e.toMXException("Reset failed Notification jobs")
        }
        return refresh()
    }

    @Throws(MXException::class, RemoteException::class)
    fun refreshpush(): Int {
        // Unlike refresh(), this redraws only the push monitor bean and this bean's own table.
        val mx = app.getDataBean("pushmonitor")
        mx.reset()
        mx.refreshTable()
        mboSet.reset()
        refreshTable()
        return 1
    }

    @Throws(MXException::class, RemoteException::class)
    fun resetpushactive(): Int {
        // Only SQLException is wrapped as InformerSqlException, and any other exception propagates
        // unchanged.
        try {
            PushQueueRepo.freeActiveJobs()
        } catch (e: SQLException) {
            throw InformerSqlException(e)
        }
        return refresh()
    }

    @Throws(MXException::class, RemoteException::class)
    fun resetpusherror(): Int {
        try {
            PushQueueRepo.freeFailedJobs()
        } catch (e: SQLException) {
            throw InformerSqlException(e)
        }
        return refresh()
    }

    @Throws(MXException::class, RemoteException::class)
    fun verifypushrelay(): Int {
        val isAvailable = PushService.isPushRelayAvailable()
        // The else-if branch is just the negation, so exactly one message box is shown. The
        // failure message receives the relay URL as its only parameter.
        if (isAvailable) {
            clientSession.showMessageBox("informer", "pushRelayVerified", arrayOf())
        } else if (!isAvailable) {
            clientSession.showMessageBox(
                "informer",
                "pushRelayNotAvailable",
                arrayOf(PushService.relayUrl)
            )
        }
        return 1
    }

    @Throws(MXException::class, RemoteException::class)
    fun resetcatalogactive(): Int {
        try {
            catalogJobRepo.freeActiveJobs()
        } catch (e: SQLException) {
            throw InformerSqlException(e)
        }

        // Fails with ClassCastException if the NOTIFY service is not a NotifyService.
        val service =
            MXServer.getMXServer().lookupLocal("NOTIFY") as NotifyService

        // Wakes the catalog queue only after the database update above has succeeded, because an
        // SQL failure throws before reaching this line.
        service.wakeCatalogQueue()

        return refresh()
    }

    @Throws(MXException::class, RemoteException::class)
    fun resetcatalogerror(): Int {
        try {
            catalogJobRepo.freeFailedJobs()
        } catch (e: SQLException) {
            throw InformerSqlException(e)
        }

        val service =
            MXServer.getMXServer().lookupLocal("NOTIFY") as NotifyService

        service.wakeCatalogQueue()

        return refresh()
    }

    @Throws(MXException::class, RemoteException::class)
    fun deleteNotificationQueueDetails(): Int {
        // Acts on the rows selected in the notification detail bean. The catalog and push variants
        // below differ only in the bean name.
        deleteQueueDetails("notificationqueuedetailmonitor")
        return 1
    }

    @Throws(MXException::class, RemoteException::class)
    fun deleteCatalogQueueDetails(): Int {
        deleteQueueDetails("catalogqueuedetailmonitor")
        return 1
    }

    @Throws(MXException::class, RemoteException::class)
    fun deletePushQueueDetails(): Int {
        deleteQueueDetails("pushqueuedetailmonitor")
        return 1
    }

    @Throws(MXException::class, RemoteException::class)
    fun retryNotificationQueueDetails(): Int {
        // Same pattern as the delete wrappers, but marks the selected rows for retry instead.
        retryQueueDetails("notificationqueuedetailmonitor")
        return 1
    }

    @Throws(MXException::class, RemoteException::class)
    fun retryCatalogQueueDetails(): Int {
        retryQueueDetails("catalogqueuedetailmonitor")
        return 1
    }

    @Throws(MXException::class, RemoteException::class)
    fun retryPushQueueDetails(): Int {
        retryQueueDetails("pushqueuedetailmonitor")
        return 1
    }

    @Throws(MXException::class, RemoteException::class)
    private fun retryQueueDetails(beanName: String) {
        val bean = app.getDataBean(beanName)
        // Marks each selected row. A null entry stops the loop with an NPE, and rows already
        // marked stay marked, but nothing is executed.
        for (mbo in bean.mboSet.selection) {
            if (mbo != null) {
                val munmbo = mbo as MonitorQueueDetailRemote
                munmbo.retry(true)
            } else {
                throw NullPointerException("null cannot be cast to non-null type com.vallezo.maximo.notify.virtual.MonitorQueueDetailRemote")
            }
        }
        val tmbo = bean.mboSet
        if (tmbo != null) {
            val datambo = tmbo as NonPersistentMboSet
            // Nothing is retried until execute runs over the marked rows of the non-persistent
            // set.
            datambo.execute() //do the retries
        } else {
            throw NullPointerException("null cannot be cast to non-null type psdi.mbo.NonPersistentMboSet")
        }
        // The refresh result is ignored, and the public wrapper returns 1 itself.
        refresh()
    }

    /**
     * Mirrors retryQueueDetails: it marks the selected rows for deletion, executes the set, then
     * refreshes every monitor.
     */
    private fun deleteQueueDetails(beanName: String) {
        val bean = app.getDataBean(beanName)
        for (mbo in bean.mboSet.selection) {
            if (mbo != null) {
                val munmbo = mbo as MonitorQueueDetailRemote
                munmbo.delete()
            } else {
                throw NullPointerException("null cannot be cast to non-null type com.vallezo.maximo.notify.virtual.MonitorQueueDetailRemote")
            }
        }
        val tmbo = bean.mboSet
        if (tmbo != null) {
            val datambo = tmbo as NonPersistentMboSet
            datambo.execute() //do the deletes
        } else {
            throw NullPointerException("null cannot be cast to non-null type psdi.mbo.NonPersistentMboSet")
        }
        refresh()
    }
}
