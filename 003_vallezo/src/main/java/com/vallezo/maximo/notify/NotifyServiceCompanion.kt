/*
 * Starts and stops the notification service inside the MXServer, and activates notification
 * profiles. init registers change listeners, starts the worker threads and monitors, and resolves
 * the job and queue processor settings so that a bad configuration is logged. It then purges rows
 * whose language is no longer supported and may schedule catalog preloads. destroy undoes the
 * listener registrations, waits for the informer threads and cancels informerScope. Profiles are
 * activated synchronously by activateNow, or in the background by initializeAndActivate, which
 * polls allCatalogsInitialized.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.commands.CommandRegistrar
import com.vallezo.maximo.notify.err.InformerException
import com.vallezo.maximo.notify.push.PushJobConfig
import com.vallezo.maximo.notify.queue.QueueProcessorsCache
import com.vallezo.maximo.notify.queue.catalog.EvalContext
import com.vallezo.maximo.notify.queue.catalog.EvalFlags
import com.vallezo.maximo.notify.queue.catalog.JobConfig
import com.vallezo.maximo.notify.queue.catalog.JobPreload
import com.vallezo.maximo.notify.queue.notification.NotificationJobConfig
import com.vallezo.maximo.notify.security.SessionMonitor
import com.vallezo.maximo.notify.util.AdminModeMonitor
import com.vallezo.maximo.notify.util.InformerMonitorThread
import com.vallezo.maximo.notify.util.InformerThread
import com.vallezo.maximo.notify.util.InformerThreadGroup
import com.vallezo.maximo.notify.util.LicenseManager
import com.vallezo.maximo.notify.util.ListenerRegistrations
import com.vallezo.maximo.notify.util.MboInterface
import com.vallezo.maximo.notify.util.MboSetRemoteClosableWrapper
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.NotifyUtil
import com.vallezo.maximo.notify.util.asSequence
import com.vallezo.maximo.notify.util.getNewMboSet
import com.vallezo.maximo.notify.util.db.DataUtils
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.notify.util.db.deleteIteratively
import com.vallezo.maximo.util.MboSetIterator

import java.util.concurrent.TimeUnit

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.io.use

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import psdi.mbo.MboConstants
import psdi.mbo.MboRemote
import psdi.mbo.SqlFormat
import psdi.server.MXServer
import psdi.util.MXException
import psdi.util.logging.MXLogger

/**
 * This is the Notify Service.
 *
 * Starts the listeners, monitors and queue processors on MXServer startup and
 * shuts them down again on destroy.
 */
class NotifyServiceCompanion(
    private val mxServer: MXServer,
) {
    /**
     * Shared by the coroutine exception handler, the shutdown error logging and the preload
     * thread.
     */
    val logger: MXLogger = NotifyConstants.INFORMER_LOGGER

    /**
     * Receives uncaught exceptions from coroutines launched in informerScope, such as the one
     * started by initializeAndActivate, so that they are logged instead of going unreported.
     */
    private val coroutineExceptionHandler: CoroutineExceptionHandler =
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(
                context: CoroutineContext,
                exception: Throwable,
            ) {
                // When error logging is disabled, the exception is dropped without any trace.
                if (logger.isErrorEnabled) {
                    logger.error("An unhandled error occurred", exception)
                }
            }
        }

    /**
     * Coroutines launched here run on the shared Default thread pool and live until destroy
     * cancels this scope.
     */
    val informerScope =
        CoroutineScope(Dispatchers.Default + coroutineExceptionHandler)

    val startupMonitor = StartupMonitor(informerScope)

    /**
     * Null until init finishes registration, and reset to null by destroy. The safe call in
     * destroy lets shutdown run even if init never reached registration.
     */
    private var listenerRegistrations: ListenerRegistrations? = null

    /**
     * Initializes the startup monitor, registers the event listeners, starts the service
     * threads and proactively initializes the configured queue processors.
     */
    fun init() {
        // runBlocking blocks the calling thread until the monitor is initialized and
        // informerInstalled is released, so both happen before any listener is registered.
        runBlocking {
            startupMonitor.init()
            startupMonitor.informerInstalled.release()
        }
        // add only records each listener with its event names; nothing is active until registerAll
        // runs.
        val registrations = ListenerRegistrations()
        // listeners specifically for security related changes
        registrations.add(
            SecurityChangeListener(),
            *arrayOf(
                "maximo.maxuser.delete",
                "maximo.applicationauth.add", "maximo.applicationauth.update", "maximo.applicationauth.delete",
                "maximo.groupuser.add", "maximo.groupuser.update", "maximo.groupuser.delete",
                "maximo.isnotifyassocapp.add", "maximo.isnotifyassocapp.update", "maximo.isnotifyassocapp.delete",
            ),
        )

        // maxuser updates get their own listener, while maxuser deletes go to
        // SecurityChangeListener above.
        registrations.add(
            SecurityUserChangeListener(),
            *arrayOf(
                "maximo.maxuser.update",
            ),
        )

        registrations.add(
            NotifyRefreshQueueListener(),
            *arrayOf("maximo.isnotifyrefreshqueue.add"),
        )

        registrations.add(
            NotifyDeviceAssetListener(),
            *arrayOf("maximo.asset.delete"),
        )

        // The value returned by registerAll is kept, so destroy unregisters exactly what was
        // registered here.
        this.listenerRegistrations = registrations.registerAll()

        CommandRegistrar().start()

        // Suppresses the lint warning for the capitalized local name.
        @Suppress("ktlint:standard:property-naming")
        val NotificationEventManager = NotificationEventListenerManager("Informer-EventListenerManager")
        NotificationEventManager.start()

        AdminModeMonitor("Informer-AdminMonitor").start()

        LicenseManager.start()
        SessionMonitor().start()

        // Proactively initialize JobDispatcher, JobFactory, and QueueProcessors,
        // so that a broken configuration is logged explicitly at startup.
        runCatching { JobConfig.getJobDispatcher() }
            .onFailure { e ->
                if (logger.isErrorEnabled) logger.error("Failed to proactively initialize the configured JobDispatcher.", e)
            }

        // Each lookup is wrapped separately, so one broken setting is logged and the remaining
        // lookups and startup steps still run.
        runCatching { JobConfig.getJobFactory() }
            .onFailure { e ->
                if (logger.isErrorEnabled) logger.error("Failed to proactively initialize the configured JobFactory.", e)
            }

        runCatching { JobConfig.getJobQueueProcessor() }
            .onFailure { e ->
                if (logger.isErrorEnabled) logger.error("Failed to proactively initialize the configured JobQueueProcessor.", e)
            }

        // These properties are read only for the side effect of initializing them; the values are
        // discarded.
        runCatching { NotificationJobConfig.notificationJobQueueProcessor }
            .onFailure { e ->
                if (logger.isErrorEnabled) logger.error("Failed to proactively initialize the configured NotificationJobQueueProcessor.", e)
            }

        runCatching { PushJobConfig.pushQueueProcessor }
            .onFailure { e ->
                if (logger.isErrorEnabled) logger.error("Failed to proactively initialize the configured PushJobQueueProcessor.", e)
            }

        val queueProcessorsCache = QueueProcessorsCache()
        // The cache is added to the Maximo cache under its own name before its init runs.
        mxServer.addToMaximoCache(queueProcessorsCache.name, queueProcessorsCache)
        queueProcessorsCache.init()

        InformerMonitorThread("InformerProcessMonitor")
            .start()

        // informerInitialized is released only after the processors, the cache and the monitor
        // thread above have been set up.
        runBlocking {
            startupMonitor.informerInitialized.release()
        }

        // Blocks init until the event listener manager reports that it has initialized, so the
        // purge and preload run only after that.
        NotificationEventManager.waitForInitCompletion()

        // Do clean up first, then preload relevant catalogs.
        purgeUnsupportedLanguage()
        preloadAllCatalogs()
    }

    /**
     * Each cleanup step has its own runCatching, so a failure while unregistering still lets the
     * thread wait run. Cancelling the scope comes last and is not wrapped.
     */
    fun destroy() {
        runCatching {
            listenerRegistrations?.unregisterAll()
            // The field is cleared only if unregisterAll returns without throwing.
            listenerRegistrations = null
        }.onFailure {
            if (logger.isErrorEnabled) logger.error("Error encountered during cleanup, during service shutdown", it)
        }

        runCatching {
            // Waits at most SHUTDOWN_TIMEOUT (3) minutes for the informer threads.
            InformerThreadGroup.getInformerThreadGroup().awaitShutdown(SHUTDOWN_TIMEOUT, TimeUnit.MINUTES)
        }.onFailure {
            if (logger.isErrorEnabled) logger.error("Error encountered during cleanup, during service shutdown", it)
        }

        // Cancelling the scope also ends any activateProfile loop that is suspended in delay.
        informerScope.cancel("Informer Service shutting down")
    }

    private fun preloadAllCatalogs() {
        // The update flips ISINFPRELOAD from Y to N and returns the number of rows changed. With Y
        // it returns 1 and the preload is scheduled; with N it returns 0 and nothing happens.
        // Because of the flip, a later startup skips the preload unless the flag is set back to Y.
        val hasVarToReset =
            DataUtils.systemRawCUD("update maxvars set varvalue = 'N' where varname = 'ISINFPRELOAD' and varvalue = 'Y'")
        if (hasVarToReset > 0) {
            // The enqueueing runs on its own informer thread, so init returns without waiting for
            // the catalogs to be dispatched.
            class PreloadEnqueueThread(logger: MXLogger) : InformerThread("Informer Preload Enqueue", logger) {
                override fun runInformerTask() {
                    val mbos = MboInterface.obtain()
                    val evalContext = EvalContext(mbos.userInfo)
                    // Selects catalogs that are marked for preload, are already initialized and
                    // belong to an active profile.
                    val whereClause =
                        """
                        preload = :yes AND initialized = :yes AND notifyid IN (SELECT notifyid FROM isnotify WHERE active = :yes)
                        """.trimIndent()
                    val catalogSet =
                        mbos.getNewMboSet("ISCATALOG", whereClause, false)
                    // use closes the set even when a dispatch call throws partway through the
                    // loop.
                    MboSetRemoteClosableWrapper(catalogSet).use {
                        // Each catalog is sent as a JobSpecPreload carrying its CATALOGID and
                        // current REVISION.
                        catalogSet.asSequence().forEach { catalog ->
                            JobConfig.getJobDispatcher().doPreload(
                                evalContext,
                                JobPreload.JobSpecPreload(catalog.getLong("CATALOGID"), catalog.getLong("REVISION")),
                            )
                        }
                    }
                }
            }

            PreloadEnqueueThread(logger).start()
        }
    }

    /**
     * Removes rows whose language code is no longer returned by NotifyUtil.getLangCodes, from both
     * the Maximo and the queue databases.
     */
    fun purgeUnsupportedLanguage() {
        logger.info("Purging Unsupported Languages")
        // Matches records whose language is no longer one of the supported language codes.
        val maxLangNotInClause =
            DataUtils.formSafeNotInClause(
                "langcode",
                "LANGUAGE",
                "MAXLANGCODE",
                ArrayList(NotifyUtil.getLangCodes()),
            )

        // In the event the language-code was deleted from Maximo, we need to delete these.
        val maximoDb = DbConnectionManager.instance.getMaximoConnection()
        // For each ISCATPRELOAD row, the callback first deletes its ISCATPREPAGE rows. Their
        // subquery looks up preloaduid through the parent row, so it finds the children only while
        // that parent still exists.
        maximoDb.deleteIteratively(
            "iscatpreload",
            "catpreloadid",
            maxLangNotInClause,
        ) { catPreloadId ->
            maximoDb.deleteIteratively(
                "iscatprepage",
                "catprepageid",
                "preloaduid = (SELECT preloaduid FROM iscatpreload WHERE catpreloadid = ?)",
                arrayOf(catPreloadId),
            ).also { (_, unsuccessfulDeletedIds) ->
                if (unsuccessfulDeletedIds.size() > 0L) {
                    // Any child row left behind raises InformerException, naming the catpreloadid.
                    throw InformerException("ISCATPREPAGE was not delete entirely for catpreloadid: $catPreloadId")
                }
            }
        }

        // ISCATALOGDATA is deleted row by row through deleteIteratively, with no per-row callback.
        maximoDb.deleteIteratively(
            "iscatalogdata",
            "catalogdataid",
            maxLangNotInClause,
        )

        // The remaining tables are deleted with a single statement each.
        maximoDb.executeUpdate("DELETE FROM isnotifyresource WHERE $maxLangNotInClause")
        maximoDb.executeUpdate("DELETE FROM issession WHERE $maxLangNotInClause")
        maximoDb.executeUpdate("DELETE FROM istracking WHERE $maxLangNotInClause")

        val queueDb = DbConnectionManager.instance.getQueueConnection()
        // The job queue table lives on the separate queue connection, not the Maximo one.
        queueDb.executeUpdate("DELETE FROM iscatalogjobqueue WHERE $maxLangNotInClause")
    }

    /**
     * Reinitializes and reloads the profile's uninitialized catalogs on the calling thread, then
     * marks the profile active.
     */
    @Throws(MXException::class)
    fun activateNow(profile: MboRemote) {
        // USER_WAITING and PROFILE_ACTIVATION are set once here; each later call gets its own
        // duplicate of this context.
        val evalContext =
            EvalContext().apply {
                setFlag(EvalFlags.USER_WAITING)
                setFlag(EvalFlags.PROFILE_ACTIVATION)
            }

        val systemUserInfo = MXServer.getMXServer().getSystemUserInfo()
        // :notifyid is bound from the profile's own NOTIFYID value.
        val sqlf = SqlFormat(profile, "notifyid = :notifyid")
        val catalogSet = getNewMboSet("ISCATALOG", sqlf.format(), systemUserInfo, false)
        // Collects the unique IDs of the non-child catalogs handled below, to pick them out again
        // after the save.
        val marked = mutableSetOf<Long>()

        MboSetRemoteClosableWrapper(catalogSet).use {
            val enqueueingSqlFormat =
                SqlFormat("INITIALIZED = :1")
                    .apply {
                        setBoolean(1, false)
                    }

            // Narrows the profile's catalogs to those with INITIALIZED false, so catalogs that are
            // already initialized are not touched.
            catalogSet.setUserWhere(enqueueingSqlFormat.format())

            catalogSet.asSequence()
                .forEach { catalog ->
                    val ccatalog = catalog as Catalog
                    // The revision is incremented first, and the new number is passed to
                    // cancelBefore for this catalog's unique ID.
                    val revnum = ccatalog.incrementRevisionNumber()
                    JobConfig.getJobDispatcher().cancelBefore(
                        evalContext.duplicate(),
                        ccatalog.uniqueIDValue,
                        revnum,
                    )
                    // Setting INITIALIZED to true takes effect only once catalogSet.save below
                    // runs.
                    catalog.setValue("INITIALIZED", true)
                    // Children are reloaded through their parent.
                    if (!catalog.getBoolean("ISCHILD")) marked.add(ccatalog.uniqueIDValue)
                }

            catalogSet.save()
        }

        // This is read after the save above; the catalogs just marked are reloaded.
        val reinitCatalogSet =
            getNewMboSet(
                "ISCATALOG",
                SqlFormat(profile, "notifyid = :notifyid").format(),
                systemUserInfo,
                true,
            )

        // Only catalogs recorded in marked are reloaded; child catalogs and catalogs that were
        // already initialized are skipped.
        MboSetRemoteClosableWrapper(reinitCatalogSet).use {
            reinitCatalogSet
                .asSequence()
                .filter { it.uniqueIDValue in marked }
                .forEach {
                    val iscatalog = (it as CatalogRemote)
                    iscatalog.reload(
                        evalContext.duplicate(),
                    )
                }
        }

        // The profile is activated only after every marked catalog has been reloaded;
        // NOACCESSCHECK skips the field access check.
        profile.setValue("ACTIVE", true, MboConstants.NOACCESSCHECK)
        profile.thisMboSet.save()
    }

    /**
     * Initializes and Activates the profile.
     *
     * @param profile the ISNOTIFY MboRemote instance
     */
    fun initializeAndActivate(profile: MboRemote) {
        // launch returns at once, so the caller does not wait. Failures reach
        // coroutineExceptionHandler and are only logged.
        informerScope.launch {
            val systemUserInfo = MXServer.getMXServer().systemUserInfo
            // Fresh sets are opened under the system user, and the profile is found again by its
            // unique ID. Each set is closed after its step.
            val initProfileSet = getNewMboSet("ISNOTIFY", userInfo = systemUserInfo)
            MboSetRemoteClosableWrapper(initProfileSet).use {
                val initProfile = initProfileSet.getMboForUniqueId(profile.uniqueIDValue)

                initializeCatalogs(initProfile)
            }

            // Activation uses a second, separate set, opened after the initialization set has been
            // saved and closed.
            val activationProfileSet = getNewMboSet("ISNOTIFY", userInfo = systemUserInfo)
            MboSetRemoteClosableWrapper(activationProfileSet).use {
                val activationProfile = activationProfileSet.getMboForUniqueId(profile.uniqueIDValue)

                activateProfile(activationProfile)
            }
        }
    }

    /**
     * Starts initialization of each uninitialized parent catalog, all sharing one USER_WAITING
     * context.
     */
    private fun initializeCatalogs(profile: MboRemote) {
        val evalContext =
            EvalContext()
                .setFlag(EvalFlags.USER_WAITING)

        val catalogs = profile.getMboSet("PARENTCATALOG")

        for (catalog in MboSetIterator<MboRemote>(catalogs)) {
            catalog as CatalogRemote
            // Catalogs whose INITIALIZED flag is already set are skipped.
            if (!catalog.getBoolean("INITIALIZED")) {
                if (catalog.getString("CATALOG").equals("ISPROPERTIES", ignoreCase = true)) {
                    // ISPROPERTIES gets its own copy of the context.
                    catalog.initCatalog(evalContext.duplicate())
                } else {
                    catalog.initCatalog(evalContext)
                }
            }
        }
        // Saved through the profile's own set so catalog changes made via the PARENTCATALOG relationship
        // are saved too.
        profile.thisMboSet.save()
    }

    /**
     * Activates the profile once all catalogs have been initialized.
     *
     * @param profile the ISNOTIFY MboRemote instance
     */
    private suspend fun activateProfile(profile: MboRemote) {
        // Wait for all catalogs to be initialized
        while (!allCatalogsInitialized(profile)) {
            // There is no limit on the number of checks. This polls once a second until the
            // ISCATALOG query returns no rows; the wait ends when informerScope is cancelled.
            delay(1000) // Wait and check again
        }
        // Reached only once allCatalogsInitialized returns true; the ACTIVE flag is then saved
        // through the profile's own set.
        profile.setValue("ACTIVE", true, MboConstants.NOACCESSCHECK)
        profile.thisMboSet.save()
    }

    /**
     * Queries the profile's catalogs with INITIALIZED false and returns true only if there are
     * none. For example, if one of three catalogs is still N, the set is not empty and the result
     * is false.
     */
    fun allCatalogsInitialized(profile: MboRemote): Boolean {
        val sqlf = SqlFormat(profile, "notifyid = :notifyid and initialized = :no")
        val mboName = "ISCATALOG"
        val whereClause = sqlf.format()
        val systemUserInfo = MXServer.getMXServer().systemUserInfo
        val mboInterface = MboInterface.obtain(systemUserInfo)
        val mboSet = mboInterface.getNewMboSet(mboName, whereClause, false)

        return MboSetRemoteClosableWrapper(mboSet).use {
            mboSet.isEmpty
        }
    }

    companion object {
        /**
         * The unit is given where it is used: TimeUnit.MINUTES in destroy.
         */
        private const val SHUTDOWN_TIMEOUT = 3L
    }
}
