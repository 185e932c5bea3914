package com.vallezo.maximo.notify.queue.db;

import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.EvalFlags;
import com.vallezo.maximo.notify.queue.catalog.JobConfig;
import com.vallezo.maximo.notify.queue.catalog.JobEval;
import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * Variation of JobDispatcherDBImpl that runs evaluation jobs immediately instead of storing them
 * in the DB when they arise from a reconciliation or relationship evaluation. All other jobs are
 * still stored as DB entities.
 */
public class JobDispatcherDBNoExpand extends JobDispatcherDBImpl
{
	/**
	 * Shared message logger reference.
	 */
	private static final MXLogger LOGGER = NotifyConstants.INFORMER_CRQP_LOGGER;

	/**
	 * Dispatches evaluation jobs, running them immediately within expansion tasks.
	 */
	@Override
	public void doEvals(@NotNull EvalContext evalContext, @NotNull Collection<JobEval.JobSpecEval> jobs,@NotNull MboRemote mbo) throws RemoteException, MXException
	{
		//if evaluation is being requested in the context of reconciliation or relation evaluation,
		//execute the jobs in memory and in real-time instead of storing them in the repository,
		//to keep the number of records in the database low.
		if (evalContext.hasAny(EnumSet.of(EvalFlags.RECONCILIATION_FULL, EvalFlags.RECONCILIATION_PARTIAL, EvalFlags.RELATIONSHIP_EVAL)))
		{
			//report the choice in log if appropriate
			if (LOGGER.isDebugEnabled())
			{
				// The guard keeps the message from being formatted when debug is off. The jobs
				// then run in collection order on this thread, and an exception stops the rest of
				// the batch. Nothing is saved to resume from, and onContentChanged is never called
				// on this path.
				LOGGER.debug(String.format("Decided not to defer evaluation of %d %s jobs because these are part of an expansion task (reconciliation or relationship evaluation), and we are trying to keep the number of records in the DB low. Choosing to sacrifice the potential processing and midstream recovery in favor of the simplicity of a continuous operation.", jobs.size(), JobEval.JobSpecEval.class.getSimpleName()));
			}

			//process all
			for (JobEval.JobSpecEval job : jobs)
			{
				//instantiate the job
				JobEval jobEval = JobConfig.getJobFactory().instantiateJobEval(evalContext, job);

				// invoke the eval job on the record it was dispatched for
				jobEval.invoke(mbo);
			}
		}
		else
		{
			// Outside these contexts, including initialization alone, jobs are stored as usual.
			// The parent's three-argument form calls back into the two-argument override below,
			// which checks the flags again and then stores the jobs.
			super.doEvals(evalContext, jobs, mbo);
		}
	}

	/**
	 * Dispatches evaluation jobs, running them immediately within expansion tasks.
	 */
	@Override
	public void doEvals(@NotNull EvalContext evalContext, @NotNull Collection<JobEval.JobSpecEval> jobs) throws RemoteException, MXException
	{
		//if evaluation is being requested in the context of reconciliation or relation evaluation,
		//execute the jobs in memory and in real-time instead of storing them in the repository,
		//to keep the number of records in the database low.
		if (evalContext.hasAny(EnumSet.of(EvalFlags.RECONCILIATION_FULL, EvalFlags.RECONCILIATION_PARTIAL, EvalFlags.RELATIONSHIP_EVAL)))
		{
			//report the choice in log if appropriate
			if (LOGGER.isDebugEnabled())
			{
				// Follows the same rules as the three-argument form; no record is needed because
				// each job is built from the context and its spec alone.
				LOGGER.debug(String.format("Decided not to defer evaluation of %d %s jobs because these are part of an expansion task (reconciliation or relationship evaluation), and we are trying to keep the number of records in the DB low. Choosing to sacrifice the potential processing and midstream recovery in favor of the simplicity of a continuous operation.", jobs.size(), JobEval.JobSpecEval.class.getSimpleName()));
			}

			//process all
			for (JobEval.JobSpecEval job : jobs)
			{
				//instantiate the job
				JobEval jobEval = JobConfig.getJobFactory().instantiateJobEval(evalContext, job);

				// invoke the eval job
				jobEval.invoke();
			}
		}
		else
		{
			// Reached directly, or through the parent's three-argument form, whenever no expansion
			// flag is set.
			super.doEvals(evalContext, jobs);
		}
	}
}
