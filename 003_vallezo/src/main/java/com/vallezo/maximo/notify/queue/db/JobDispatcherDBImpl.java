package com.vallezo.maximo.notify.queue.db;

import com.vallezo.maximo.notify.NotificationEventListenerManager;
import com.vallezo.maximo.notify.err.InformerEvalException;
import com.vallezo.maximo.notify.queue.catalog.CatalogJobRepo;
import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.EvalFlags;
import com.vallezo.maximo.notify.queue.catalog.JobConfig;
import com.vallezo.maximo.notify.queue.catalog.JobEval;
import com.vallezo.maximo.notify.queue.catalog.JobInit;
import com.vallezo.maximo.notify.queue.catalog.JobPartialReconcile;
import com.vallezo.maximo.notify.queue.catalog.JobPreload;
import com.vallezo.maximo.notify.queue.catalog.JobReconcile;
import com.vallezo.maximo.notify.queue.catalog.JobRelationshipEval;
import com.vallezo.maximo.notify.queue.catalog.JobSqliteGeneration;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

public class JobDispatcherDBImpl extends JobDispatcherBase implements JobDispatcherDB
{

	/**
	 * All dispatcher instances share the one repository instance.
	 */
	private final CatalogJobRepo catalogJobRepo = CatalogJobRepo.INSTANCE;


	/**
	 * Dispatches evaluation jobs as suspended DB elements for later async processing.
	 */
	@Override
	public void doEvals(@NotNull EvalContext evalContext, @NotNull Collection<JobEval.JobSpecEval> jobs,@NotNull MboRemote mbo) throws RemoteException, MXException
	{
		// The record is not used; evaluation jobs are saved without it.
		doEvals(evalContext, jobs);
	}

	@Override
	public void doEvals(@NotNull EvalContext evalContext,@NotNull Collection<JobEval.JobSpecEval> jobs) throws RemoteException, MXException
	{
		//determine the priority
		int evalPriority;
		// Flags are checked in this order, so when several are set, initialization wins over both
		// reconciliation flags, and full wins over partial. A context with none of these flags,
		// such as relationship evaluation alone, gets PRIORITY_EVAL.
		if (evalContext.hasFlag(EvalFlags.INITIALIZATION))
		{
			evalPriority = PRIORITY_INIT_EVAL;
		}
		else if (evalContext.hasFlag(EvalFlags.RECONCILIATION_FULL))
		{
			evalPriority = PRIORITY_RECONCILE_FULL_EVAL;
		}
		else if (evalContext.hasFlag(EvalFlags.RECONCILIATION_PARTIAL))
		{
			evalPriority = PRIORITY_RECONCILE_PARTIAL_EVAL;
		}
		else
		{
			evalPriority = PRIORITY_EVAL;
		}

		//save the jobs
		try
		{
			// Any failure, checked or not, is rethrown as InformerEvalException, and the queue
			// processor is then not woken.
			catalogJobRepo.getAdapter().addEvals(jobs, JOB_EVAL, evalPriority);
		}
		catch (Exception e)
		{
			throw new InformerEvalException("QueueCatalogEval", "Failed to create job(s)", e);
		}
		// An empty collection still reaches the repository but never triggers processing.
		// onContentChanged runs only after a successful save. If it fails, its RuntimeException
		// escapes even though the jobs are already stored.
		if (jobs.size() > 0)
		{
			onContentChanged();
		}
	}

	/**
	 * Dispatches initialization jobs as suspended DB elements for later async processing.
	 */
	@Override
	public void doInits(@NotNull EvalContext evalContext, @NotNull Collection<JobInit.JobSpecInit> jobs) throws RemoteException, MXException
	{
		try
		{
			// Initialization jobs always get PRIORITY_INIT, whatever the context flags.
			catalogJobRepo.getAdapter().addInits(jobs, PROCESSOR_RECORD, PRIORITY_INIT);
		}
		catch (Exception e)
		{
			throw new InformerEvalException("QueueCatalogInit", "Failed to create jobs(s)", e);
		}
		if (jobs.size() > 0)
		{
			onContentChanged();
		}
	}

	/**
	 * Dispatches preload jobs as suspended DB elements for later async processing.
	 */
	@Override
	public void doPreloads(@NotNull EvalContext evalContext, @NotNull Collection<JobPreload.JobSpecPreload> jobs) throws RemoteException, MXException
	{
		//determine the priority
		int priority = evalContext.hasFlag(EvalFlags.INITIALIZATION) ? PRIORITY_INIT_PRELOAD : PRIORITY_PRELOAD;
		//save the jobs
		try
		{
			// Preloads saved here use the aggregate processor; preloads from initialization
			// expansion use the record processor.
			catalogJobRepo.getAdapter().addPreloads(jobs, PROCESSOR_AGGREGATE, priority);
		}
		catch (Exception e)
		{
			throw new InformerEvalException("QueueCatalogPreload", "Failed to create job(s)", e);
		}
		if (jobs.size() > 0)
		{
			onContentChanged();
		}
	}

	@Override
	public void doSqliteGenerations(@NotNull EvalContext evalContext, @NotNull Collection<JobSqliteGeneration.JobSpecSqliteGeneration> jobs) throws RemoteException, MXException
	{
		//determine the priority
		int priority = evalContext.hasFlag(EvalFlags.INITIALIZATION) ? PRIORITY_INIT_SQLITE_GENERATION : PRIORITY_SQLITE_GENERATION;
		//save the jobs
		try
		{
			catalogJobRepo.getAdapter().addSqliteGeneration(jobs, PROCESSOR_AGGREGATE, priority);
		}
		catch (Exception e)
		{
			throw new InformerEvalException("QueueCatalogPreload", "Failed to create job(s)", e);
		}
		if (jobs.size() > 0)
		{
			onContentChanged();
		}
	}

	/**
	 * Dispatches relationship evaluation jobs as suspended DB elements for relationship
	 * partial reconciliation and later async processing.
	 */
	@Override
	public void doRelationEvals(@NotNull EvalContext evalContext, @NotNull Collection<JobRelationshipEval.JobSpecRelationshipEval> jobs,@NotNull MboRemote mbo) throws RemoteException, MXException
	{
		//convert the jobs
		Collection<JobPartialReconcile.JobSpecPartialReconcile> convertedJobSpecs = new ArrayList<>();
		for (JobRelationshipEval.JobSpecRelationshipEval job : jobs)
		{
			// The supplied record is attached to every converted job, and no lookup is done.
			convertedJobSpecs.add(new JobPartialReconcile.JobSpecPartialReconcile(job, mbo));
		}

		//save the jobs as a partial reconciliation
		doPartialReconciles(evalContext, convertedJobSpecs);
	}

	@Override
	public void doRelationEvals(@NotNull EvalContext evalContext, @NotNull Collection<JobRelationshipEval.JobSpecRelationshipEval> jobs) throws RemoteException, MXException
	{
		//convert the jobs
		Collection<JobPartialReconcile.JobSpecPartialReconcile> convertedJobs = new ArrayList<>();
		// Unlike the overload above, this form looks up the parent record for each job by MBO name
		// and unique ID.
		UserInfo userInfo = evalContext.getUserInfo();

		// If every parent is missing, an empty list is saved, and that triggers no processing.
		for (JobRelationshipEval.JobSpecRelationshipEval job : jobs)
		{
			//obtain the MboSet per full spec
			MboSetRemote dataSet = MXServer.getMXServer().getMboSet(job.parentMboName, userInfo);
			// A fresh set is opened for each job and closed in finally, even if the lookup throws.
			// If getMboSet itself throws, the whole batch fails and no job is saved.
			try
			{
				//obtain
				MboRemote mbo = dataSet.getMboForUniqueId(job.parentRecordId);

				//handle not found
				if (mbo == null)
				{
					// A missing parent is logged, its job is dropped and the batch carries on. The
					// catalog lookup may return null, which prints as "null".
					NotifyConstants.INFORMER_CRQP_LOGGER.info(String.format("%s with unique ID %d could not be found. Relationship %s could not be evaluated to trigger updates to %s by proxy.", job.parentMboName, job.parentRecordId, job.relationshipName, NotificationEventListenerManager.CatalogCache.getCatalogOrNull(job.catalogId)));
				}
				else
				{
					//add the job to the list
					convertedJobs.add(new JobPartialReconcile.JobSpecPartialReconcile(job, mbo));
				}
			}
			finally
			{
				NotifyUtil.closeAndCleanup(dataSet);
			}
		}

		//save the jobs as a partial reconciliation
		doPartialReconciles(evalContext, convertedJobs);
	}


	/**
	 * Dispatches partial reconciliation jobs as suspended DB elements for later async processing.
	 */
	@Override
	public void doPartialReconciles(@NotNull EvalContext evalContext, @NotNull Collection<JobPartialReconcile.JobSpecPartialReconcile> jobs) throws RemoteException, MXException
	{
		//save the jobs
		try
		{
			// Partial reconciliations always get PRIORITY_RECONCILE_PARTIAL, including those
			// converted from relationship evaluations.
			catalogJobRepo.getAdapter().addPartialReconciliations(jobs, PROCESSOR_AGGREGATE, PRIORITY_RECONCILE_PARTIAL);
		}
		catch (Exception e)
		{
			throw new InformerEvalException("QueueCatalogEval", "Failed to create job(s)", e);
		}
		if (jobs.size() > 0)
		{
			onContentChanged();
		}
	}

	/**
	 * Dispatches reconciliation jobs as suspended DB elements for later async processing.
	 */
	@Override
	public void doReconciliations(@NotNull EvalContext evalContext, @NotNull Collection<JobReconcile.JobSpecReconcile> jobs) throws RemoteException, MXException
	{
		//save the jobs
		try
		{
			catalogJobRepo.getAdapter().addReconciliations(jobs, PROCESSOR_AGGREGATE, PRIORITY_RECONCILE_FULL);
		}
		catch (Exception e)
		{
			throw new InformerEvalException("QueueCatalogEval", "Failed to create job(s)", e);
		}
		if (jobs.size() > 0)
		{
			onContentChanged();
		}
	}

	/**
	 * Dispatches initialization expansion evaluation jobs as suspended DB elements for later async processing.
	 */
	@Override
	public void doDbInitEvals(@NotNull EvalContext evalContext, @NotNull Collection<? extends JobEval.JobSpecEval> jobs, long parentJobId) throws RemoteException, MXException
	{
		try
		{
			// Priority is fixed at PRIORITY_INIT_EVAL; the context flags are not consulted.
			catalogJobRepo.getAdapter().addEvals(jobs, JOB_EVAL, PRIORITY_INIT_EVAL, parentJobId);
		}
		catch (Exception e)
		{
			throw new InformerEvalException("CatalogInitExpansion", "Failed to create leaf jobs", e);
		}
		if (jobs.size() > 0)
		{
			onContentChanged();
		}
	}

	/**
	 * Dispatches initialization expansion preload jobs as suspended DB elements for later async processing.
	 */
	@Override
	public void doDbInitPreloads(@NotNull EvalContext evalContext, @NotNull Collection<? extends JobPreload.JobSpecPreload> jobs, long parentJobId) throws RemoteException, MXException
	{
		//save the jobs
		try
		{
			catalogJobRepo.getAdapter().addPreloads(jobs, PROCESSOR_RECORD, PRIORITY_INIT_PRELOAD, parentJobId);
		}
		catch (Exception e)
		{
			throw new InformerEvalException("QueueCatalogEval", "Failed to create job(s)", e);
		}
		if (jobs.size() > 0)
		{
			onContentChanged();
		}

	}

	/**
	 * Dispatches initialization finalize jobs as suspended DB elements for later async processing.
	 */
	@Override
	public void doDbInitFinalization(@NotNull EvalContext evalContext, @NotNull JobInitFinalize.JobSpecInitFinalize job) throws RemoteException, MXException
	{
		// Goes through the collection form so there is a single save path.
		doInitFinalizations(evalContext, Collections.singleton(job));
	}

	/**
	 * Dispatches initialization finalize jobs as suspended DB elements for later async processing.
	 */
	@Override
	public void doInitFinalizations(@NotNull EvalContext evalContext, @NotNull Collection<JobInitFinalize.JobSpecInitFinalize> jobs) throws RemoteException, MXException
	{
		//save the jobs
		try
		{
			catalogJobRepo.getAdapter().addInitFinalizations(jobs, PROCESSOR_RECORD, PRIORITY_INIT_FINALIZE);
		}
		catch (Exception e)
		{
			throw new InformerEvalException("QueueCatalogEval", "Failed to create job(s)", e);
		}
		if (jobs.size() > 0)
		{
			onContentChanged();
		}
	}

	/**
	 * Cancels pending jobs that are older than the specified revision
	 *
	 * @param catalogId the catalog of interest
	 * @param revision the older revision
	 */
	@Override
	public void cancelBefore(@NotNull EvalContext evalContext, long catalogId, long revision) throws RemoteException, MXException
	{
		try
		{
			// Only jobs of this catalog whose revision is older than the given one are discarded.
			catalogJobRepo.discardJobsForOlderRevisions(catalogId, revision);
		}
		catch (Exception e)
		{
			throw new InformerEvalException("QueueCatalogCleanup", "Failed to delete job(s)", e);
		}
	}

	/**
	 * Cancels pending jobs for the specified catalog
	 *
	 * @param catalogId the catalog of interest
	 */
	@Override
	public void cancelBefore(@NotNull EvalContext evalContext, long catalogId) throws RemoteException, MXException
	{
		try
		{
			// All jobs of the catalog are discarded, whatever their revision.
			catalogJobRepo.discardJobsForCatalog(catalogId);
		}
		catch (Exception e)
		{
			throw new InformerEvalException("QueueCatalogCleanup", "Failed to delete job(s)", e);
		}
	}



	/**
	 * Starts up the job queue processor.
	 */
	@Override
	public void startUp()
	{
		try
		{
			// Checked failures are rethrown unchecked, with the original exception as the cause.
			JobConfig.getJobQueueProcessor().startup();
		}
		catch (MXException | RemoteException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Triggers processing of the current content of the queue.
	 */
	@Override
	public void onContentChanged()
	{
		try
		{
			// Called after each non-empty save to make the processor pick up the new jobs.
			JobConfig.getJobQueueProcessor().process();
		}
		catch (MXException | RemoteException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Shuts down the job queue processor; the time limit is not applied.
	 */
	@Override
	public void shutDown(int maxTime, TimeUnit timeUnit)
	{
		try
		{
			// maxTime and timeUnit are ignored, and no limit is passed to the processor.
			JobConfig.getJobQueueProcessor().shutdown();
		}
		catch (MXException | RemoteException e)
		{
			throw new RuntimeException(e);
		}
	}


}
