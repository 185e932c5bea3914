package com.vallezo.maximo.notify.queue.db

import com.vallezo.maximo.notify.NotifyRemote
import com.vallezo.maximo.notify.queue.catalog.CatalogJobRepo
import com.vallezo.maximo.notify.queue.catalog.CatalogJobSpec
import com.vallezo.maximo.notify.queue.catalog.EvalContext
import com.vallezo.maximo.notify.queue.catalog.EvalFlags
import com.vallezo.maximo.notify.queue.catalog.JobConfig
import com.vallezo.maximo.notify.queue.catalog.JobDispatcher
import com.vallezo.maximo.notify.util.InformerTracking
import com.vallezo.maximo.notify.util.MboSetRemoteClosableWrapper
import com.vallezo.maximo.notify.util.NotifyConstants
import java.rmi.RemoteException
import java.sql.SQLException
import psdi.util.MXException
import psdi.util.logging.MXLogger

/**
 * See javadoc for [doDbInitFinalization] for why this class exists. In short, it is called when
 * the final job enqueued during the initialization phase of a Catalog Refresh is completed (or enters
 * an error state). It checks if any other records exist in the job queue related to initialization of
 * this particular Catalog. If no such records exist, we conclude that the Catalog has been successfully
 * initialized. If some are still in progress, it re-enqueues itself and terminates processing. If some
 * are in error, this job is put into an error state.
 *
 * [params] describes the specs for this process. The thread that calls the [invoke] method is
 * wrapped by connections to the appropriate database and the correct schema. The context parameters for
 * this job are provided in [evalContext].
 *
 * This class requires database-backed processing: the configured [JobDispatcher] must be a [JobDispatcherDB],
 * otherwise construction fails.
 *
 */
open class JobInitFinalize(protected val evalContext: EvalContext, protected val params: JobSpecInitFinalize) {
    companion object {
        val logger: MXLogger = NotifyConstants.INFORMER_CRQP_LOGGER
    }

    /**
     * Specification of an initialization finalization job: the root initialization job whose
     * descendants are checked, and the id of this finalization job's own queue record.
     */
    @Suppress("JavaIoSerializableObjectMustHaveReadResolve", "CanBeParameter")
    class JobSpecInitFinalize(catalogId: Long, revision: Long, val initRootId: Long, val jobId : Long = 0) :
        CatalogJobSpec(catalogId, revision)

    /**
     * Repository used to query the status of the initialization jobs and to update this job's status.
     */
    private val catalogJobRepo: CatalogJobRepo = CatalogJobRepo

    /**
     * Assigned only in init, and only with a DB-backed dispatcher, because re-enqueueing this job
     * goes through its doDbInitFinalization.
     */
    private val jobDispatcher: JobDispatcherDB

    /**
     * In some cases, this job will be re-queued. See [doDbInitFinalization], as well as our class description,
     * for details.
     */
    init {
        // The flag is set at construction, so it is already on the context when invoke runs.
        evalContext.setFlag(EvalFlags.INITIALIZATION)
        // The dispatcher type is checked at construction, so a misconfiguration fails before any
        // job status is read or any catalog is touched.
        val d = JobConfig.getJobDispatcher()
        if (d !is JobDispatcherDB)
            throw IllegalArgumentException("When using a database-backed Catalog Refresh Queue Processor, the configured implementation of ${JobDispatcher::class.java} must implement ${JobDispatcherDBImpl::class.java}")
        else
            jobDispatcher = d as JobDispatcherDB
    }

    /**
     * Check the state of the jobs stemming from the relevant initialization, and update the
     * Catalog with initialization status as appropriate.
     */
    @Throws(SQLException::class, MXException::class, RemoteException::class)
    operator fun invoke() {
        // runCatching stops a failure while building the message from aborting the job, and a
        // placeholder text is logged instead. Every log line below follows the same pattern.
        if (logger.isDebugEnabled) logger.debug(runCatching { "Checking if there are any additional initialization records queued for catalog ${params.catalogId} and parent id ${params.initRootId}" }.getOrElse { "(Unable to form error msg)" } )
        // The status covers the root initialization job and the jobs stemming from it. Errors are
        // tested first, so if some jobs are in error and others are still in progress, this job
        // goes to error rather than re-enqueueing.
        val initStatus = catalogJobRepo.getStatusOfInit(params.initRootId)
        // If there are job records stemming from this initialization job, and they include errors, then the
        // system has encountered problems. We leave the Catalog alone (no initialization completion, and no
        // errors registered on the Catalog record directly). Instead, we update the queue record of this job
        // and leave that in an error state. This error state, combined with our logging, will hopefully
        // suffice to present this situation to human users in a way that allows them to
        // unravel what is going on.
        if (initStatus.hasErrors) {
            // Logger to indicate that CRQP jobs were found in error
            if (logger.isWarnEnabled) logger.warn(runCatching { "One or more CRQP jobs including or stemming from the initialization job ${params.initRootId}" +
                    " (for catalogid ${params.catalogId}, revision ${params.revision}) were found in error. The Catalog cannot be considered concluded until these errors are resolved." }
                    .getOrElse { "(Unable to form error msg)" } )
            // Report the error
            catalogJobRepo.updateStatusDirectly(params.jobId, 3, 1, "Initialization job ${params.initRootId} and/or its children are in error.")
        }
        // If there are job records stemming from this initialization job that are still in progress,
        // then we know that the Catalog is still being initialized,
        // and we need to re-enqueue this finalization job so that we can check again at
        // another time.
        else if (initStatus.inProgress) {
            // Logger to indicate that CRQP jobs were found
            if (logger.isDebugEnabled) logger.debug(runCatching { "CRQP jobs including or stemming from the initialization job ${params.initRootId}" +
                " (for catalogid ${params.catalogId}, revision ${params.revision}) were found. Concluding that the initialization of this Catalog has not yet completed." }
                .getOrElse { "(Unable to form error msg)" } )
            // Re-enqueue
            jobDispatcher.doDbInitFinalization(evalContext.duplicate(), params)
        }
        // If there are no jobs stemming from this initialization that are in error or in progress,
        // then we know the refresh is complete with all jobs successful. Finalize the initialization.
        else {
            // Logger to indicate that no CRQP jobs were found
            if (logger.isDebugEnabled) logger.debug(runCatching { "No CRQP jobs including or stemming from the initialization job ${params.initRootId}" +
                " (for catalogid ${params.catalogId}, revision ${params.revision}) were found. Concluding that the initialization of this Catalog has completed successfully." }
                .getOrElse { "(Unable to form error msg)" } )
            // Update the Catalog record.
            var catalogFound : Boolean = false;
            // This branch is reached only when nothing stemming from the initialization is in
            // error or in progress.
            val mboa = evalContext.mbos
            val mboSet = mboa.getNewMboSet("ISCATALOG", null, false)
            // The wrapper closes the set when the block ends, including when an exception escapes
            // from the lookup, the updates or the save.
            MboSetRemoteClosableWrapper(mboSet).use { _ ->
                val catalog = mboSet.getMboForUniqueId(params.catalogId)
                // Null means the catalog record was deleted while its jobs ran. The warning for
                // this is logged after the set has been closed.
                if (catalog == null)
                    catalogFound = false
                else {
                    // Find out if we're even still working with the same Catalog. Given the asynchronous nature
                    // of job processing and the fact that users can edit the Catalog and increase the revision while
                    // these jobs are queued and/or processing, an initialization job may find itself working on an
                    // old Revision. If this is the case, we don't want to affect anything because the initialization
                    // for the most recent revision will happen separately.
                    if (catalog.getLong("REVISION") != params.revision) {
                        // For a stale revision nothing on the catalog is changed, but the set is
                        // still saved and the catalog counts as found, so the orphan warning is
                        // not logged.
                        if (logger.isDebugEnabled) logger.debug(runCatching { "This Catalog initialization finalization task represents revision ${params.revision} of Catalog " +
                                "${catalog.getString("NOTIFY.NOTIFYNUM")}:${catalog.getString("CATALOG")} (catalogid ${params.catalogId}), but that " +
                                "Catalog's current revision is ${catalog.getLong("REVISION")}. This job is therefore obsolete, and will " +
                                "not change the initialization status of the Catalog."}
                            .getOrElse { "(Unable to form error msg)" } )
                    } else {
                        if (logger.isDebugEnabled) logger.debug(runCatching { "No initialization tasks for Catalog " +
                            "${catalog.getString("NOTIFY.NOTIFYNUM")}:${catalog.getString("CATALOG")} (catalogid ${params.catalogId}) Revision ${params.revision} " +
                                    "were found in the job queue. We therefore conclude initialization for the Catalog has completed, and will update it accordingly." }
                            .getOrElse { "(Unable to form error msg)" } )
                        // Reached only when the stored revision equals the job's revision, for
                        // example job revision 4 against a catalog at revision 4.
                        catalog.setValue("INITIALIZED", true)
                        // Drop any temporary records that were inserted into the catalogdevice child table
                        // for the purpose of organizing or driving initialization jobs
                        catalog.getMboSet("CATALOGDEVICE").deleteAll()
                        // This runs before the save below, so tracking stops even if that save
                        // throws.
                        InformerTracking.catalogInitStop(params.catalogId)
                        // We also perform the Notify database generation steps as if we had just initialized this catalog.
                        catalog.getMboSet("NOTIFY").getMbo(0)?.let { (it as NotifyRemote).queueSqlDatabaseGeneration() }
                    }
                    // Automatically closed via wrapper
                    mboSet.save()
                    // This is set only after the save succeeds. If the save throws, the exception
                    // propagates and the orphan check below is never reached.
                    catalogFound = true
                }
            }

            // This is false only when the catalog lookup returned null.
            if (!catalogFound) {
                // We couldn't find a Catalog record, something must have gotten deleted while our
                // initialization jobs were processing. Not much we can do about this now.
                if (logger.isWarnEnabled) logger.warn(runCatching { "This initialization finalization job could not find a Catalog with catalogid ${params.catalogId}. " +
                        "This job can only assume that it has been orphaned and will complete, but will have taken no action to finalize initialization of a Catalog."}
                        .getOrElse { "(Unable to form error msg)" } )
            }
        }
    }
}
