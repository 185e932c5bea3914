/*
 * Runs a queued job that builds and uploads a SQLite database for one notify profile and language,
 * but only once all of that profile's catalogs are initialized. initialize stores the context and
 * parameters that invoke later reads, so it must be called first. invoke looks up the profile in
 * ISNOTIFY by unique id and checks its catalogs. It then either hands the profile to
 * SqliteDatabaseGenerator or requeues a forced copy of the job through the JobConfig dispatcher.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.sqlite.SqliteDatabaseGenerator
import com.vallezo.maximo.notify.util.MboSetRemoteClosableWrapper
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.getNewMboSet
import kotlin.io.use

class JobSqliteGenerationImpl : JobSqliteGeneration {

    var evalContext: EvalContext? = null
        private set
    var params: JobSqliteGeneration.JobSpecSqliteGeneration? = null
        private set

    override fun initialize(evalContext: EvalContext?, params: JobSqliteGeneration.JobSpecSqliteGeneration?) {
        this.evalContext = evalContext
        this.params = params
    }

    /**
     * Does nothing when params is null, and only logs when the profile cannot be found.
     */
    override fun invoke() {
        this.params?.let { params ->

            val msr = getNewMboSet("ISNOTIFY")

            // The wrapper closes the ISNOTIFY set when the block ends, including when an exception
            // is thrown.
            MboSetRemoteClosableWrapper(msr).use {

                msr.getMboForUniqueId(params.profileId)?.let { profile ->

                    NotifyConstants.INFORMER_CRQP_LOGGER.debug("JobSqliteGenerationImpl.invoke(); langCode=${params.langCode}.")

                    // catalogs of this profile that are not yet initialized
                    val catalogs = profile
                            .getMboSet("\$ISREADY", "ISCATALOG", "notifyid = :notifyid and catalog != 'ISPROPERTIES' and initialized = 0")
                    // An empty set means no catalog other than ISPROPERTIES is left uninitialized.
                    if (catalogs.isEmpty) {

                        NotifyConstants.INFORMER_CRQP_LOGGER.debug("JobSqliteGenerationImpl.invoke(); Catalogs are initialized.  Generating Sqlite Database.")

                        val generator = SqliteDatabaseGenerator(profile)

                        // langCode must be non-null at this point, or the !! throws before any
                        // database is generated.
                        generator.uploadDatabase(
                                generator.generateDatabase(params.langCode!!),
                                params.langCode!!
                        )

                    } else {

                        NotifyConstants.INFORMER_CRQP_LOGGER.debug("JobSqliteGenerationImpl.invoke(); Catalogs are not initialized.  Requeueing job.")

                        // evalContext must have been set non-null by initialize, or the !! in the
                        // requeue call throws.
                        val jobDispatcher = JobConfig.getJobDispatcher()

                        // Requeues a copy with force set, since this job is still in the queue. This
                        // may repeat indefinitely while any catalog stays uninitialized.
                        jobDispatcher.doSqliteGeneration(
                                this.evalContext!!,
                                params.copy(force = true)
                        )

                    }

                } ?: run {
                    NotifyConstants.INFORMER_CRQP_LOGGER.debug("JobSqliteGenerationImpl.invoke(); unable to find profile: ${params.profileId}.")
                }

            }
        }
    }
}
