/*
 * Runs one catalog queue job by dispatching on its jobType to a job built by the factory from
 * JobConfig, each with a fresh EvalContext flagged DEFERRED, and invoking it at once. Types 0, 2
 * and 5 check their required nullable fields and throw IllegalArgumentException when one is
 * missing. Types 1 and 2 need the factory to be a JobFactoryDB and throw InformerConfException if
 * it is not. Types 0, 1 and 4 also report to InformerTracking, and an unknown type throws a plain
 * Exception.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.NotificationEventListenerManager
import com.vallezo.maximo.notify.err.InformerConfException
import com.vallezo.maximo.notify.queue.db.JobFactory
import com.vallezo.maximo.notify.queue.db.JobFactoryDB
import com.vallezo.maximo.notify.queue.db.JobInitFinalize
import com.vallezo.maximo.notify.util.InformerTracking

fun evaluate(job: CatalogQueueJob) {
    when (job.jobType) {
        // Refreshes a single record: if CatalogCache has no catalog for this id and revision, no
        // evaluation runs, yet catalogRefreshStopped is still reported.
        0 -> {
            if (job.recordid == null) throw IllegalArgumentException("Jobs of type 0 must have a RecordId")
            if (job.langCode == null) throw IllegalArgumentException("Jobs of type 0 must have a LangCode")

            NotificationEventListenerManager.CatalogCache.getCatalogOrNull(job.catalogid, job.revision)?.let {
                JobConfig.getJobFactory().instantiateJobEval(EvalContext().apply {
                        setFlag(EvalFlags.DEFERRED)
                        // A parent id marks this refresh as part of an initialization, so
                        // INITIALIZATION is set alongside DEFERRED.
                        if (job.parent != null) setFlag(EvalFlags.INITIALIZATION)
                    },
                    JobEval.JobSpecEval(job.catalogid, job.revision, job.recordid, job.langCode)
                ).invoke()
            }
            InformerTracking.catalogRefreshStopped(job.jobId)
        }
        1 -> {
            // Earlier init jobs for the same catalog and revision are cancelled before tracking
            // starts and before the new init runs.
            CatalogJobRepo.cancelPreviousInits(job.catalogid, job.revision)
            InformerTracking.catalogInitStart(job.catalogid, job.jobId)
            val factory = JobConfig.getJobFactory() as? JobFactoryDB
                ?: throw InformerConfException("When using a database-backed Catalog Refresh Queue Processor, " +
                    "the configured implementation of ${JobFactory::class.java} " +
                    "must implement ${JobFactoryDB::class.java}")
            factory.instantiateJobInit(EvalContext().setFlag(EvalFlags.DEFERRED),
                JobInit.JobSpecInit(job.jobId, job.catalogid, job.revision)).invoke()
        }
        2 -> {
            // The finalize spec takes both the parent id and this job's own id, and the parent
            // check runs before the factory lookup.
            if (job.parent == null) throw IllegalArgumentException("Jobs of type 2 must have a Parent")
            val factory = JobConfig.getJobFactory() as? JobFactoryDB
                ?: throw InformerConfException("When using a database-backed Catalog Refresh Queue Processor, " +
                    "the configured implementation of ${JobFactory::class.java} " +
                    "must implement ${JobFactoryDB::class.java}")
            factory.instantiateJobDbInitFinalize(
                EvalContext().setFlag(EvalFlags.DEFERRED),
                JobInitFinalize.JobSpecInitFinalize(job.catalogid, job.revision, job.parent, job.jobId)
            ).invoke()
        }
        // whereClause is passed on as is and may be null here, unlike type 5, which rejects a null
        // one.
        3 ->
            JobConfig.getJobFactory().instantiateJobPreload(
                EvalContext().setFlag(EvalFlags.DEFERRED),
                JobPreload.JobSpecPreload(job.jobId, job.catalogid, job.revision, job.whereClause)
            ).invoke()
        4 -> {
            // Stop needs the id returned by start. Stop is reached even if the reconcile throws.
            val trackingId = InformerTracking.catalogReloadStart(job.catalogid, job.jobId)

            try {
                JobConfig.getJobFactory().instantiateJobReconcile(
                    EvalContext().setFlag(EvalFlags.DEFERRED),
                    JobReconcile.JobSpecReconcile(job.catalogid, job.revision)
                ).invoke()
            } finally {
                InformerTracking.catalogReloadStop(trackingId)
            }
        }
        5 -> {
            if (job.whereClause == null) throw IllegalArgumentException("Jobs of type 5 must have a WhereClause")
            JobConfig.getJobFactory().instantiateJobPartialReconcile(
                EvalContext().setFlag(EvalFlags.DEFERRED),
                JobPartialReconcile.JobSpecPartialReconcile(job.catalogid, job.revision, job.whereClause)
            ).invoke()
        }
        // langCode is not checked, so a null value reaches the job spec.
        6 -> {
            JobConfig.getJobFactory().instantiateJobSqliteGeneration(
                EvalContext().setFlag(EvalFlags.DEFERRED),
                JobSqliteGeneration.JobSpecSqliteGeneration(job.catalogid, job.langCode)
            ).invoke()
        }
        else -> throw Exception("Unrecognized Job type: ${job.jobType}")
    }
}
