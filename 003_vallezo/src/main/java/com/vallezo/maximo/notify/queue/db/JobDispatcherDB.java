package com.vallezo.maximo.notify.queue.db;

import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.JobDispatcher;
import com.vallezo.maximo.notify.queue.catalog.JobEval;
import com.vallezo.maximo.notify.queue.catalog.JobPreload;

import java.rmi.RemoteException;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import psdi.util.MXException;

/**
 * These values are passed to the job repository when jobs are saved, so changing one changes how
 * new jobs compare with jobs already saved. Some priorities share a value with another constant
 * and rank alike: SQLite generation equals preload (300), and full-reconcile evaluation equals
 * full reconcile (400). Partial-reconcile evaluation (350) sits between preload and full
 * reconcile, while partial reconcile itself is 500.
 */
public interface JobDispatcherDB extends JobDispatcher
{
	/**
	 * Default priority value for initialization jobs.
	 */
	@SuppressWarnings("unused")
	int PRIORITY_INIT = 100;

	/**
	 * Default priority for initialization evaluation jobs.
	 */
	@SuppressWarnings("unused")
	int PRIORITY_INIT_EVAL = 110;

	/**
	 * Default priority for initialization preload jobs.
	 */
	@SuppressWarnings("unused")
	int PRIORITY_INIT_PRELOAD = 120;

	/**
	 * Default priority for initialization-phase finalization jobs.
	 */
	@SuppressWarnings("unused")
	int PRIORITY_INIT_FINALIZE = 130;

	/**
	 * Default priority for initialization-phase SQLite generation jobs.
	 */
	int PRIORITY_INIT_SQLITE_GENERATION = 140;

	/**
	 * Default priority for remaining evaluation jobs (those not relating to initialization).
	 */
	int PRIORITY_EVAL = 200;

	/**
	 * Default priority for remaining preload jobs (those not relating to initialization).
	 */
	int PRIORITY_PRELOAD = 300;

	/**
	 * Default priority for remaining SQLite generation jobs (those not relating to initialization).
	 */
	int PRIORITY_SQLITE_GENERATION = PRIORITY_PRELOAD;


	/**
	 * Default priority for full reconciliation jobs
	 */
	@SuppressWarnings("unused")
	int PRIORITY_RECONCILE_FULL = 400;

	/**
	 * Default priority for partial reconciliation jobs
	 */
	@SuppressWarnings("unused")
	int PRIORITY_RECONCILE_PARTIAL = 500;

	/**
	 * Default priority for evaluations that occur within the context of a full reconciliation
	 */
	@SuppressWarnings("unused")
	int PRIORITY_RECONCILE_FULL_EVAL = PRIORITY_RECONCILE_FULL;

	/**
	 * Default priority for evaluations that occur within the context of a partial reconciliation
	 */
	@SuppressWarnings("unused")
	int PRIORITY_RECONCILE_PARTIAL_EVAL = 350;

	/**
	 * Type code for "EVAL" jobs.
	 */
	@SuppressWarnings("unused")
	int JOB_EVAL = 0;

	/**
	 * Type code for "INITIALIZE" jobs.
	 */
	int JOB_INITIALIZE = 1;

	/**
	 * Type code for "INIT FINALIZE" jobs.
	 */
	int JOB_INIT_FINALIZE = 2;

	/**
	 * Type code for "PRELOAD" jobs.
	 */
	@SuppressWarnings("unused")
	int JOB_PRELOAD = 3;

	/**
	 * Type code for "RECONCILE FULL" jobs.
	 */
	int JOB_RECONCILE_FULL = 4;

	/**
	 * Type code for "RECONCILE PARTIAL" jobs.
	 */
	int JOB_RECONCILE_PARTIAL = 5;

	/**
	 * Type code for "SQLITE GENERATION" jobs.
	 */
	int JOB_SQLITE_GENERATION = 6;



	/**
	 * Processor code for records processor.
	 */
	@SuppressWarnings("unused")
	int PROCESSOR_RECORD = 0;

	/**
	 * Processor code for aggregate processor.
	 */
	@SuppressWarnings("unused")
	int PROCESSOR_AGGREGATE = 1;

	/**
	 * Job status code for job that is available to be claimed.
	 */
	@SuppressWarnings("unused")
	int STATUS_AVAILABLE = 0;

	/**
	 * Job status code for job that is claimed.
	 */
	@SuppressWarnings("unused")
	int STATUS_CLAIMED = 1;

	/**
	 * Job status code for job that is active/being actively processed.
	 */
	@SuppressWarnings("unused")
	int STATUS_ACTIVE = 2;

	/**
	 * Job status code for job that encountered an error.
	 */
	@SuppressWarnings("unused")
	int STATUS_ERROR = 3;


	/**
	 * Single-job form of doInitFinalizations.
	 */
	void doDbInitFinalization(@NotNull EvalContext evalContext, @NotNull JobInitFinalize.JobSpecInitFinalize job) throws RemoteException, MXException;

	/**
	 * parentJobId is saved with every job in the collection, tying these expanded jobs to the
	 * initialization job that produced them.
	 */
	void doDbInitEvals(@NotNull EvalContext evalContext, @NotNull Collection<? extends JobEval.JobSpecEval> jobs, long parentJobId) throws RemoteException, MXException;

	/**
	 * parentJobId is saved with every job in the collection, as for doDbInitEvals.
	 */
	void doDbInitPreloads(@NotNull EvalContext evalContext, @NotNull Collection<? extends JobPreload.JobSpecPreload> jobs, long parentJobId) throws RemoteException, MXException;

	void doInitFinalizations(@NotNull EvalContext evalContext, @NotNull Collection<JobInitFinalize.JobSpecInitFinalize> jobs) throws RemoteException, MXException;
}
