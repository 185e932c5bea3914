/*
 * Turns one catalog's evaluation result into job specs, then either queues them or runs them right
 * away. invoke appends specs to the two lists the caller passes in. If dispatching, it hands both
 * lists to ctx.jobDispatcher. Otherwise it runs each spec through ctx.jobFactory and sends only
 * the failed ones to the dispatcher. Every job and dispatcher call gets its own
 * ctx.evalContext.duplicate(). Anything already in the lists is handled along with the new specs,
 * and both lists are emptied at the end.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.catalog.CatalogRowstampEvaluatorCronTask.CatalogEvaluation
import com.vallezo.maximo.notify.queue.catalog.CatalogRowstampEvaluatorCronTask.OperationContext
import com.vallezo.maximo.notify.queue.catalog.JobEval.JobSpecEval
import com.vallezo.maximo.notify.queue.catalog.JobReconcile.JobSpecReconcile
import java.util.ArrayList

/**
 * Builds the jobs for [catalog]: a single [JobSpecReconcile] if a full reconciliation
 * is needed, otherwise one [JobSpecEval] per record to evaluate and supported language.
 *
 * If [catInfo.dispatch][CatalogEvaluation.catInfo] is `true`, the jobs are queued through
 * the job dispatcher; otherwise they are executed synchronously and the failed ones are
 * handed to the job dispatcher for retry.
 * @param catalog Determines the parameters of evaluation
 */
private class CatalogEvaluationRun(
    private val catalog: CatalogEvaluation,
    private val reconciliations: MutableList<JobSpecReconcile>,
    private val ctx: OperationContext,
    private val evaluations: MutableList<JobSpecEval>,
    private val task: CatalogRowstampEvaluatorCronTask
) : () -> Unit {
    override fun invoke() {
        val catalogId = catalog.catInfo.catalogId
        val catalogRevision = catalog.catInfo.catalogRevision

        // A full reconciliation replaces per-record work: recordsToEval is not read in that case,
        // and exactly one JobSpecReconcile is added.
        if (catalog.fullReconciliationNeeded) {
            reconciliations.add(
                JobSpecReconcile(catalogId, catalogRevision)
            )
        } else {
            // Specs form the cross product of records and supported languages, ordered by record
            // and then by language. For example, 3 records and 2 languages add 6 JobSpecEval
            // entries.
            for (recordId in catalog.recordsToEval) {
                for (langCode in ctx.supportedLanguages) {
                    evaluations.add(
                        JobSpecEval(
                            catalogId,
                            catalogRevision,
                            recordId,
                            langCode
                        )
                    )
                }
            }
        }

        // Both dispatcher calls happen even when a list is empty. The logged counts are the list
        // sizes handed over, not a result returned by the dispatcher.
        if (catalog.catInfo.dispatch) {
            ctx.jobDispatcher.doEvals(
                ctx.evalContext.duplicate(),
                evaluations
            )
            ctx.logger.info("For Catalog ${catalog}, ${evaluations.size} evaluations were queued successfully")

            ctx.jobDispatcher.doReconciliations(
                ctx.evalContext.duplicate(),
                reconciliations
            )
            ctx.logger.info("For Catalog ${catalog}, ${reconciliations.size} reconciliations were queued successfully")
        } else {
            // Reconciliations run before evaluations. Each job runs inside runCatching, so an
            // exception from creating or running one job only records its spec as failed, and the
            // loop goes on with the next spec.
            val failedReconciliations = ArrayList<JobSpecReconcile>()
            for (repSpec in reconciliations) {
                task.runCatching {
                    ctx.jobFactory.instantiateJobReconcile(ctx.evalContext.duplicate(), repSpec).invoke()
                }.onFailure {
                    failedReconciliations.add(repSpec)
                }
            }
            val failedEvaluations = ArrayList<JobSpecEval>()
            for (evalSpec in evaluations) {
                task.runCatching {
                    ctx.jobFactory.instantiateJobEval(ctx.evalContext.duplicate(), evalSpec).invoke()
                }.onFailure {
                    failedEvaluations.add(evalSpec)
                }
            }
            // The success count is the total minus the failures, so 6 specs with 1 failure logs
            // "5/6". Building the message is wrapped in runCatching, so an exception while
            // formatting the catalog falls back to a fixed text instead of escaping invoke.
            if (evaluations.isNotEmpty() && ctx.logger.isInfoEnabled)
                ctx.logger.info(runCatching { "For Catalog ${catalog}, ${evaluations.size - failedEvaluations.size}/${evaluations.size} evaluations were executed successfully" }
                    .getOrElse { "(Unable to form error msg)" })
            if (reconciliations.isNotEmpty() && ctx.logger.isInfoEnabled)
                ctx.logger.info(runCatching { "For Catalog ${catalog}, ${reconciliations.size - failedReconciliations.size}/${reconciliations.size} reconciliations were executed successfully" }
                    .getOrElse { "(Unable to form error msg)" })
            (failedEvaluations + failedReconciliations).forEach { failedJob ->
                if (ctx.logger.isWarnEnabled)
                    ctx.logger.warn(runCatching { "Synchronous execution of $failedJob failed. Job will be scheduled through the JobDispatcher for retry." }
                        .getOrElse { "(Unable to form error msg)" })
            }
            // hand the failed jobs to the dispatcher for retry
            if (failedReconciliations.isNotEmpty()) {
                // Only failed specs are sent for retry, and the dispatcher is called only when
                // there is at least one.
                ctx.jobDispatcher.doReconciliations(ctx.evalContext.duplicate(), failedReconciliations)
            }
            if (failedEvaluations.isNotEmpty()) {
                ctx.jobDispatcher.doEvals(ctx.evalContext.duplicate(), failedEvaluations)
            }
        }
        // the lists are reused by the caller, so empty them once handled
        reconciliations.clear()
        evaluations.clear()
    }
}
