package com.vallezo.maximo.notify.queue.db;

import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.EvalFlags;
import com.vallezo.maximo.notify.queue.catalog.JobConfig;
import com.vallezo.maximo.notify.queue.catalog.JobEval;
import com.vallezo.maximo.notify.queue.catalog.JobReconcile;
import com.vallezo.maximo.notify.queue.catalog.JobRelationshipEval;
import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * A job dispatcher which evaluates dispatched job on DB collections, but only
 * when an execution is sufficiently concise.
 */
public class JobDispatcherDBReducing extends JobDispatcherDBNoExpand {
	
	/**
	 * The collect informer CRQP logger
	 */
	protected static final MXLogger LOGGER = NotifyConstants.INFORMER_CRQP_LOGGER;
	
	/**
	 * Performs DB collection evaluations if an execution shouldn't disrupt a user's responsiveness.
	 * Otherwise, delegates to to the base class behavior of queuing the job.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public void doEvals(@NotNull EvalContext evalContext, @NotNull Collection<JobEval.JobSpecEval> jobs, @NotNull MboRemote mbo) throws RemoteException, MXException {
		// Branch order matters. A DEFERRED or SCHEDULED context runs inline even when a
		// user-waiting flag is also set, because that test comes first. With neither kind of flag,
		// 9 jobs run inline and 10 go to the base class.
		boolean doItNow;
		if (evalContext.hasAny(EnumSet.of(EvalFlags.DEFERRED, EvalFlags.SCHEDULED))) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Decided not to defer evaluation of %d %s jobs " +
								"this is already part of a background process.",
								jobs.size(), JobEval.JobSpecEval.class.getSimpleName()));
			}
			// Don't defer if we are already a deferred process
			doItNow = true;
		}
		else if (evalContext.hasAny(EnumSet.of(EvalFlags.USER_WAITING, EvalFlags.USER_WAITING_ASYNC))) {
			// Defer if we are associated with a user activity
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Decided to defer evaluation of %d %s jobs to preserve user responsiveness.",
						jobs.size(), JobEval.JobSpecEval.class.getSimpleName()));
			}
			doItNow = false;
		}
		else if (jobs.size() >= 10) {
			// Defer if we are trying to execute too many jobs
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Declined to evaluation %d %s jobs inline because there are too many to evaluate at once.",
						jobs.size(), JobEval.JobSpecEval.class.getSimpleName()));
			}
			doItNow = false;
		}
		else {
			// Do it now under all other circumstances
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Decided to evaluate %d %s jobs immediately because we have no " +
								"indication that a user is waiting, and the number of evaluations " +
								"to conduct is reasonable.",
								jobs.size(), JobEval.JobSpecEval.class.getSimpleName()));
			}
			doItNow = true;
		}
		
		if (doItNow) {
			// Each job gets a fresh instance from the factory. An exception from one invoke ends
			// the loop, so earlier jobs have already run and later ones neither run nor get
			// queued.
			for (final JobEval.JobSpecEval job : jobs)
				JobConfig.getJobFactory().instantiateJobEval(evalContext, job).invoke(mbo);
		}
		else {
			// Queuing is left to JobDispatcherDBNoExpand with the same context, jobs and record.
			super.doEvals(evalContext, jobs,mbo);
		}
	}

	/**
	 * Performs DB collection evaluations if an execution shouldn't disrupt a user's responsiveness.
	 * Otherwise, delegates to to the base class behavior of queuing the job.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public void doEvals(@NotNull EvalContext evalContext, @NotNull Collection<JobEval.JobSpecEval> jobs) throws RemoteException, MXException {
		// Same decision as the overload taking a record, but jobs are invoked without one. The
		// background-process case logs at info rather than debug.
		boolean doItNow;
		if (evalContext.hasAny(EnumSet.of(EvalFlags.DEFERRED, EvalFlags.SCHEDULED))) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format(
						"Decided not to defer evaluation of %d %s jobs " +
								"this is already part of a background process.",
								jobs.size(), JobEval.JobSpecEval.class.getSimpleName()));
			}
			// Don't defer if we are already a deferred process
			doItNow = true;
		}
		else if (evalContext.hasAny(EnumSet.of(EvalFlags.USER_WAITING, EvalFlags.USER_WAITING_ASYNC))) {
			// Defer if we are associated with a user activity
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Decided to defer evaluation of %d %s jobs to preserve user responsiveness.",
						jobs.size(), JobEval.JobSpecEval.class.getSimpleName()));
			}
			doItNow = false;
		}
		else if (jobs.size() >= 10) {
			// Defer if we are trying to execute too many jobs
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Declined to evaluation %d %s jobs inline because there are too many to evaluate at once.",
						jobs.size(), JobEval.JobSpecEval.class.getSimpleName()));
			}
			doItNow = false;
		}
		else {
			// Do it now under all other circumstances
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Decided evaluate of %d %s jobs because we have no " +
								"indication that a user is waiting, and the number of evaluations " +
								"to conduct is reasonable.",
								jobs.size(), JobEval.JobSpecEval.class.getSimpleName()));
			}
			doItNow = true;
		}
		
		if (doItNow) {
			// An exception from one invoke stops the remaining jobs here as well.
			for (final JobEval.JobSpecEval job : jobs)
				JobConfig.getJobFactory().instantiateJobEval(evalContext, job).invoke();
		}
		else {
			super.doEvals(evalContext, jobs);
		}
	}

	/**
	 * Performs relationship DB collection evaluations if an execution shouldn't disrupt a user's responsiveness.
	 * Otherwise, delegates to to the base class behavior of queuing the job.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public void doRelationEvals(@NotNull EvalContext evalContext, @NotNull Collection<JobRelationshipEval.JobSpecRelationshipEval> jobs, @NotNull MboRemote mbo) throws RemoteException, MXException {
		// The user-waiting test comes before the background test, so a context carrying both
		// USER_WAITING and DEFERRED defers. That is the opposite of doEvals.
		boolean doItNow;
		if (evalContext.hasAny(EnumSet.of(EvalFlags.USER_WAITING, EvalFlags.USER_WAITING_ASYNC))) {
			// Defer if we are associated with a user activity
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Decided to defer evaluation of %d %s jobs to preserve user responsiveness.",
						jobs.size(), JobRelationshipEval.JobSpecRelationshipEval.class.getSimpleName()));
			}
			doItNow = false;
		}
		else if (evalContext.hasAny(EnumSet.of(EvalFlags.DEFERRED, EvalFlags.SCHEDULED))) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Decided to evaluate %d %s jobs immediately, because this is request part " +
								"of a deferred or scheduled process, so blocking resources for completion " +
								"is actually the most appropriate action.",
								jobs.size(), JobRelationshipEval.JobSpecRelationshipEval.class.getSimpleName()));
			}
			// Don't defer if we are already a deferred process
			doItNow = true;
		}
		else if (jobs.size() >= 10) {
			// Defer if we are trying to execute too many jobs
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Decided to defer evaluation of %d %s jobs because there are too many to evaluate at once.",
						jobs.size(), JobRelationshipEval.JobSpecRelationshipEval.class.getSimpleName()));
			}
			doItNow = false;
		}
		else {
			// Do it now under all other circumstances
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Decided to evaluate %d %s jobs immediately because we have no " +
								"indication that a user is waiting, and the number of evaluations " +
								"to conduct is reasonable.",
								jobs.size(), JobRelationshipEval.JobSpecRelationshipEval.class.getSimpleName()));
			}
			doItNow = true;
		}
		if (doItNow) {
			// Relationship jobs come from instantiateJobRelationEval and are invoked against the
			// given record.
			for (final JobRelationshipEval.JobSpecRelationshipEval job : jobs)
				JobConfig.getJobFactory().instantiateJobRelationEval(evalContext, job).invoke(mbo);	
		}
		else {
			super.doRelationEvals(evalContext, jobs, mbo);
		}
	}

	/**
	 * Performs DB result reconciliations if an execution shouldn't disrupt a user's responsiveness.
	 * Otherwise, delegates to to the base class behavior of queuing the job.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public void doReconciliations(@NotNull EvalContext evalContext, @NotNull Collection<JobReconcile.JobSpecReconcile> jobs) throws RemoteException, MXException {
		// Same flag order as doRelationEvals, but the size limit is stricter. With no flag set,
		// only 0 or 1 job runs inline, and 2 or more go to the base class.
		boolean doItNow;
		if (evalContext.hasAny(EnumSet.of(EvalFlags.USER_WAITING, EvalFlags.USER_WAITING_ASYNC))) {
			// Defer if we are associated with a user activity
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Decided to defer evaluation of %d %s jobs to preserve user responsiveness.",
						jobs.size(), JobRelationshipEval.JobSpecRelationshipEval.class.getSimpleName()));
			}
			doItNow = false;
		}
		else if (evalContext.hasAny(EnumSet.of(EvalFlags.DEFERRED, EvalFlags.SCHEDULED))) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Decided to evaluate %d %s jobs immeidately, because this is request part " +
								"of a deferred or scheduled process, so blocking resources for completion " +
								"is actually the most appropriate action.",
								jobs.size(), JobRelationshipEval.JobSpecRelationshipEval.class.getSimpleName()));
			}
			// Don't defer if we are already a deferred process
			doItNow = true;
		}
		else if (jobs.size() > 1) {
			// Defer if we are trying to execute too many jobs
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Decided to defer evaluation of %d %s jobs because there are too many to evaluate at once.",
						jobs.size(), JobRelationshipEval.JobSpecRelationshipEval.class.getSimpleName()));
			}
			doItNow = false;
		}
		else {
			// Do it now under all other circumstances
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Decided to evaluate %d %s jobs immediately because we have no " +
								"indication that a user is waiting, and the number of evaluations " +
								"to conduct is reasonable.",
								jobs.size(), JobRelationshipEval.JobSpecRelationshipEval.class.getSimpleName()));
			}
			doItNow = true;
		}
		
		if (doItNow) {
			// Reconciliations are invoked without a record.
			for (final JobReconcile.JobSpecReconcile job : jobs)
				JobConfig.getJobFactory().instantiateJobReconcile(evalContext, job).invoke();
		}
		else {
			super.doReconciliations(evalContext, jobs);
		}
	}
}
