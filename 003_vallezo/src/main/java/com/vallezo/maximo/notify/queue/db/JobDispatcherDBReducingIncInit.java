package com.vallezo.maximo.notify.queue.db;

import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.EvalFlags;
import com.vallezo.maximo.notify.queue.catalog.JobConfig;
import com.vallezo.maximo.notify.queue.catalog.JobEval;

import java.rmi.RemoteException;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A job dispatcher which evaluates dispatched job on DB collections, but only
 * when an execution is sufficiently concise.
 * <p>
 * In this implementation, DB collections are always processed inline if
 * {@link EvalFlags#INITIALIZATION} is set; otherwise the base class decides.
 */
public class JobDispatcherDBReducingIncInit extends JobDispatcherDBReducing {

	/**
	 * Performs DB collection evaluations if an execution shouldn't disrupt a
	 * user's responsiveness, or is an initialization collection. Otherwise,
	 * delegates to to the base class behavior of queuing the job.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public void doEvals(@NotNull EvalContext evalContext, @NotNull Collection<JobEval.JobSpecEval> jobs, @NotNull MboRemote mbo) throws RemoteException, MXException {
		// INITIALIZATION overrides every other rule, including a waiting user and the batch size.
		// Without it, JobDispatcherDBReducing decides, and it may still run the jobs inline.
		boolean doItNow;
		if (evalContext.hasFlag(EvalFlags.INITIALIZATION)) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format(
						"Decided not to defer evaluation of %d %s jobs " +
								"because they are part of an initialization.",
								jobs.size(), JobEval.JobSpecEval.class.getSimpleName()));
			}
			// Don't defer evaluations that are part of an initialization
			doItNow = true;
		}
		else {
			doItNow = false;
		}
		
		if (doItNow) {
			// An exception from one invoke stops the jobs that follow it.
			for (final JobEval.JobSpecEval job : jobs)
				JobConfig.getJobFactory().instantiateJobEval(evalContext, job).invoke(mbo);
		}
		else {
			super.doEvals(evalContext, jobs,mbo);
		}
	}

	/**
	 * Performs DB collection evaluations if an execution shouldn't disrupt a
	 * user's responsiveness, or is an initialization collection. Otherwise,
	 * delegates to to the base class behavior of queuing the job.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public void doEvals(@NotNull EvalContext evalContext, @NotNull Collection<JobEval.JobSpecEval> jobs) throws RemoteException, MXException {
		// Same rule as the overload taking a record, but jobs are invoked without one.
		boolean doItNow;
		if (evalContext.hasFlag(EvalFlags.INITIALIZATION)) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format(
						"Decided not to defer evaluation of %d %s jobs " +
								"because they are part of an initialization.",
								jobs.size(), JobEval.JobSpecEval.class.getSimpleName()));
			}
			// Don't defer evaluations that are part of an initialization
			doItNow = true;
		}
		else {
			doItNow = false;
		}
		
		if (doItNow) {
			for (final JobEval.JobSpecEval job : jobs)
				JobConfig.getJobFactory().instantiateJobEval(evalContext, job).invoke();
		}
		else {
			super.doEvals(evalContext, jobs);
		}
	}
	
	/**
	 * Evaluates DB initialization jobs inline.
	 */
	@Override
	public void doDbInitEvals(@NotNull EvalContext evalContext, @NotNull Collection<? extends JobEval.JobSpecEval> jobs, long parentJobId) throws RemoteException, MXException {
		// Every job runs inline whatever the flags or the count, and each is invoked without a
		// record.
		for (final JobEval.JobSpecEval job : jobs)
			JobConfig.getJobFactory().instantiateJobEval(evalContext, job).invoke();
	}
}
