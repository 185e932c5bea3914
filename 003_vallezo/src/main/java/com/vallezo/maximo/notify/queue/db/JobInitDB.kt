/*
 * Initializes a Catalog from the database by first raising its revision number, then queuing work
 * for every record the Catalog matches at that revision. `initialize` must run before `invoke`,
 * since `invoke` reads the stored parameters and context with `!!`. `invoke` retries the revision
 * update on row-update conflicts and looks up the cached Catalog for the new revision. It then
 * builds one evaluation spec per record ID and language code and passes them to the dispatcher in
 * chunks. It ends with one preload and one finalization for that Catalog and revision.
 */
package com.vallezo.maximo.notify.queue.db

import com.vallezo.maximo.notify.Catalog
import com.vallezo.maximo.notify.NotificationEventListenerManager
import com.vallezo.maximo.notify.err.InformerConfException
import com.vallezo.maximo.notify.err.NoSuchRecordException
import com.vallezo.maximo.notify.queue.catalog.EvalContext
import com.vallezo.maximo.notify.queue.catalog.EvalFlags
import com.vallezo.maximo.notify.queue.catalog.JobConfig
import com.vallezo.maximo.notify.queue.catalog.JobDispatcher
import com.vallezo.maximo.notify.queue.catalog.JobEval
import com.vallezo.maximo.notify.queue.catalog.JobInit
import com.vallezo.maximo.notify.queue.catalog.JobPreload
import com.vallezo.maximo.notify.util.MboInterface
import com.vallezo.maximo.notify.util.MboSetRemoteClosableWrapper
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.NotifyUtil
import com.vallezo.maximo.notify.util.PropUtils
import com.vallezo.maximo.notify.util.db.DataUtils
import java.rmi.RemoteException
import java.sql.SQLException
import psdi.util.MXApplicationException
import psdi.util.MXException
import psdi.util.MXRowUpdateException
import psdi.util.logging.MXLogger

/**
 * Database-backed initialization of a Catalog.
 *
 * Increments the Catalog's revision number and enqueues the evaluations, preloads
 * and finalization for all records matched by the Catalog.
 */
class JobInitDB @Throws(RemoteException::class, MXException::class) constructor() : JobInit {

    /**
     * Construction fails with InformerConfException unless the configured dispatcher is a
     * JobDispatcherDB, because the eval, preload and finalization calls below exist only on that
     * type.
     */
    private val jobDispatcher: JobDispatcherDB = JobConfig.getJobDispatcher().let { dispatcher ->
        dispatcher as? JobDispatcherDB
            ?: throw InformerConfException(
                "When using a database-backed Catalog Refresh Queue Processor, the " +
                        "configured implementation of ${JobDispatcher::class.java} must implement " +
                        "${JobDispatcherDBImpl::class.java}. Obtained $dispatcher instead."
            )
    }

    /**
     * Null until `initialize` is called; `invoke` fails on the `!!` if it runs first.
     */
    private var evalContext: EvalContext? = null
    private var params: JobInit.JobSpecInit? = null

    override fun initialize(evalContext: EvalContext, params: JobInit.JobSpecInit) {
        this.params = params
        // The INITIALIZATION flag is set on the caller's context object itself, not on a
        // duplicate.
        this.evalContext = evalContext.also { it.setFlag(EvalFlags.INITIALIZATION) }
    }

    private val commitBatchSize =
        PropUtils.getIntMaxProp("informer.catalog.queue.commitbatchsize", 500)

    /**
     * Initialize a Catalog.
     *
     * 1. Increment the revision number
     * 2. Get all records
     */
    @Throws(RemoteException::class, MXException::class)
    override fun invoke() {
        val params = this.params!!
        val evalContext = this.evalContext!!
        val catalogId = params.catalogId
        val userInfo = evalContext.userInfo
        // Increment the revision number first, retrying on concurrent modification.

        val mboName = "ISCATALOG"

        val concurrentModificationRetries = 5

        // Each attempt opens a fresh MboSet, so a retry reloads the record after a conflicting
        // update.
        fun executeWithRetry(): Long {
            val mboInterface = MboInterface.obtain(userInfo)
            var attempts = 0
            while (true) {
                try {
                    val mboSet = mboInterface.getNewMboSet(mboName, null, false)
                    // `use` closes the wrapper on every attempt, including attempts that throw.
                    return MboSetRemoteClosableWrapper(mboSet).use {
                        val mbo = mboSet.getMboForUniqueId(catalogId)
                            ?: throw NoSuchRecordException(mboName, catalogId)
                        val result = (mbo as Catalog).incrementRevisionNumber()
                        mboSet.save()
                        result
                    }
                } catch (err: MXRowUpdateException) {
                    // Retry if another process has claimed the record
                    if (++attempts >= concurrentModificationRetries) {
                        // Attempts 1 to 4 are swallowed and retried; the fifth failure is
                        // rethrown, so the update is tried at most five times.
                        throw err
                    }
                }
            }
        }
        // Later lookups and every queued spec use this revision.
        val revision: Long = executeWithRetry()

        // Retrieve the Catalog from the cache by ID and revision. This is the
        // subject for any initializations, so if it is null, quit here.
        val cachedCatalog = NotificationEventListenerManager.CatalogCache.getCatalogOrNull(catalogId, revision)
        // With no cached Catalog for this ID and revision, nothing is queued, including the
        // preload and finalization.
        if (cachedCatalog == null) {
            LOGGER.warn("Initialization job $params is no-op because no Catalog with ID $catalogId and Revision $revision was found.")
            return
        }

        val recordIdSet = try {
            DataUtils.collectUniqueIdsByMbo(evalContext.userInfo, cachedCatalog.objectName, cachedCatalog.whereClause)
        } catch (e: SQLException) {
            // SQL failures from ID collection are rethrown as an MXApplicationException, keeping
            // the original as the cause.
            throw MXApplicationException("informer", "sqlError", arrayOf("ID collection failed"), e)
        }

        // One evaluation per record and language, dispatched in batches.
        val jobDefinitions: MutableList<JobEval.JobSpecEval> = ArrayList(commitBatchSize)
        var created = 0

        for (uniqueRecordId in recordIdSet) {
            for (langCode in NotifyUtil.getLangCodes()) {
                jobDefinitions.add(
                    JobEval.JobSpecEval(
                        catalogId,
                        revision,
                        uniqueRecordId,
                        langCode
                    )
                )
                // Example: 1200 records with 2 language codes give 2400 specs. With a batch size
                // of 500, dispatches happen at counts 500, 1000, 1500 and 2000, and the final 400
                // go out after the loop.
                created++

                /**
                 * ### Checkpoints
                 * Saves to DB at fixed breakpoints of the commit batch size.
                 */
                if (created % commitBatchSize == 0) {
                    // The list is cleared after each dispatch, so every spec is sent exactly once.
                    jobDispatcher.doDbInitEvals(evalContext.duplicate(), jobDefinitions, params.jobId)
                    jobDefinitions.clear()
                }
            }
        }

        // Dispatch the remaining evaluations.
        jobDispatcher.doDbInitEvals(evalContext.duplicate(), jobDefinitions, params.jobId)
        // If the spec count is an exact multiple of the batch size, the dispatch just above
        // receives an empty list.
        jobDefinitions.clear()
        // do the preloads for the queue
        jobDispatcher.doDbInitPreloads(
            evalContext.duplicate(),
            setOf(JobPreload.JobSpecPreload(catalogId, revision)),
            params.jobId
        )
        // one initialization finalization per Catalog
        jobDispatcher.doDbInitFinalization(
            evalContext.duplicate(),
            JobInitFinalize.JobSpecInitFinalize(catalogId, revision, params.jobId)
        )
    }

    companion object {
        /**
         * Shared logger, used here for the no-op warning.
         */
        val LOGGER: MXLogger = NotifyConstants.INFORMER_CRQP_LOGGER
    }

}
