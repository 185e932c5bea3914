/*
 * Turns one catalog's evaluation result into job specs and either queues them or runs them in
 * place. invoke fills the caller-supplied reconciliation and evaluation lists. Depending on the
 * catalog's dispatch flag, it then either hands both lists to the JobDispatcher or runs each spec
 * through the job factory, logs counts and re-queues only the specs that threw. Both lists are
 * emptied before invoke returns.
 */
package com.vallezo.maximo.notify.queue.catalog

/**
 * The evaluation action for a single catalog. Jobs are either queued through the JobDispatcher or executed
 * synchronously, in which case failed jobs are handed to the JobDispatcher for retry.
 */
internal class CatalogEvaluationAction(
    private val catalog: CatalogRowstampEvaluatorCronTask.CatalogEvaluation,
    private val reconciliations: MutableList<JobReconcile.JobSpecReconcile>,
    private val ctx: CatalogRowstampEvaluatorCronTask.OperationContext,
    private val evaluations: MutableList<JobEval.JobSpecEval>,
    private val receiver: CatalogRowstampEvaluatorCronTask,
) : () -> Unit {
    override fun invoke() {
        val catalogId = catalog.catInfo.catalogId
        val catalogRevision = catalog.catInfo.catalogRevision
        // A catalog needing full reconciliation gets one reconciliation spec and no per-record
        // evaluations. Otherwise it gets one evaluation spec per record and supported language, so
        // 3 records and 2 languages give 6 specs.
        if (catalog.fullReconciliationNeeded) {
            reconciliations.add(JobReconcile.JobSpecReconcile(catalogId, catalogRevision))
        } else {
            for (recordId in catalog.recordsToEval) {
                for (langCode in ctx.supportedLanguages) {
                    evaluations.add(JobEval.JobSpecEval(catalogId, catalogRevision, recordId, langCode))
                }
            }
        }
        if (catalog.catInfo.dispatch) {
            // Each dispatcher call and each synchronous job receives its own duplicate of the
            // evaluation context, never ctx.evalContext itself.
            ctx.jobDispatcher.doEvals(ctx.evalContext.duplicate(), evaluations)
            ctx.logger.info("For Catalog $catalog, ${evaluations.size} evaluations were queued successfully")
            ctx.jobDispatcher.doReconciliations(ctx.evalContext.duplicate(), reconciliations)
            ctx.logger.info("For Catalog $catalog, ${reconciliations.size} reconciliations were queued successfully")
        } else {
            val failedReconciliations = mutableListOf<JobReconcile.JobSpecReconcile>()
            // Reconciliations run before evaluations. runCatching marks a spec as failed if
            // building or running its job throws, and the loop then moves on to the next spec.
            for (jobSpec in reconciliations) {
                receiver.runCatching {
                    ctx.jobFactory.instantiateJobReconcile(ctx.evalContext.duplicate(), jobSpec).invoke()
                }.onFailure {
                    failedReconciliations.add(jobSpec)
                }
            }
            val failedEvals = mutableListOf<JobEval.JobSpecEval>()
            for (jobSpec in evaluations) {
                receiver.runCatching {
                    ctx.jobFactory.instantiateJobEval(ctx.evalContext.duplicate(), jobSpec).invoke()
                }.onFailure {
                    failedEvals.add(jobSpec)
                }
            }
            // The success count is the total minus failures, so 6 evaluations with 1 failure log
            // 5/6. Building the message is guarded, so an exception while formatting the catalog
            // falls back to a fixed text.
            if (evaluations.isNotEmpty()) {
                val logger = ctx.logger
                if (logger.isInfoEnabled) {
                    logger.info(
                        runCatching {
                            "For Catalog $catalog, ${evaluations.size - failedEvals.size}/${evaluations.size} evaluations were executed successfully"
                        }.getOrDefault("(Unable to form error msg)")
                    )
                }
            }
            if (reconciliations.isNotEmpty()) {
                val logger = ctx.logger
                if (logger.isInfoEnabled) {
                    logger.info(
                        runCatching {
                            "For Catalog $catalog, ${reconciliations.size - failedReconciliations.size}/${reconciliations.size} reconciliations were executed successfully"
                        }.getOrDefault("(Unable to form error msg)")
                    )
                }
            }
            for (jobSpec in failedEvals + failedReconciliations) {
                val logger = ctx.logger
                if (logger.isWarnEnabled) {
                    logger.warn(
                        runCatching {
                            "Synchronous execution of $jobSpec failed. Job will be scheduled through the JobDispatcher for retry."
                        }.getOrDefault("(Unable to form error msg)")
                    )
                }
            }
            // Only the failed specs go to the dispatcher, so a spec that already ran synchronously
            // is not queued again.
            if (failedReconciliations.isNotEmpty()) {
                ctx.jobDispatcher.doReconciliations(ctx.evalContext.duplicate(), failedReconciliations)
            }
            if (failedEvals.isNotEmpty()) {
                ctx.jobDispatcher.doEvals(ctx.evalContext.duplicate(), failedEvals)
            }
        }
        // Clearing happens on both branches, after every dispatcher call has returned.
        reconciliations.clear()
        evaluations.clear()
    }
}
