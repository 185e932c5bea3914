/*
 * Builds the catalog job objects for JobFactory: each method creates a new implementation instance
 * with its no-argument constructor, passes the evaluation context and job spec to initialize, and
 * returns it. Nothing is stored in fields, so every call yields a separate job and the factory
 * holds no state between calls. instantiateJobInit is not implemented here, so a concrete subclass
 * must supply it, as JobFactoryDBImpl does.
 */
package com.vallezo.maximo.notify.queue.db;

import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.JobEval;
import com.vallezo.maximo.notify.queue.catalog.JobEvalImpl;
import com.vallezo.maximo.notify.queue.catalog.JobPartialReconcile;
import com.vallezo.maximo.notify.queue.catalog.JobPartialReconcileImpl;
import com.vallezo.maximo.notify.queue.catalog.JobPreload;
import com.vallezo.maximo.notify.queue.catalog.JobPreloadImpl;
import com.vallezo.maximo.notify.queue.catalog.JobReconcile;
import com.vallezo.maximo.notify.queue.catalog.JobReconcileImpl;
import com.vallezo.maximo.notify.queue.catalog.JobRelationshipEval;
import com.vallezo.maximo.notify.queue.catalog.JobRelationshipEvalImpl;
import com.vallezo.maximo.notify.queue.catalog.JobSqliteGeneration;
import com.vallezo.maximo.notify.queue.catalog.JobSqliteGenerationImpl;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

import psdi.util.MXException;

/**
 * Abstract implementation for many {@link JobFactory} methods.
 */
public abstract class JobFactoryBase implements JobFactory {

	@Override
	@NotNull
	public JobEval instantiateJobEval(@NotNull EvalContext evalContext, @NotNull final JobEval.JobSpecEval params) throws MXException, RemoteException {
		final JobEval jobEval = new JobEvalImpl();
		// Initialization happens before the job is returned; the dispatchers call invoke on the
		// result straight away, so a factory that skipped this step would hand them an unprepared
		// job.
		jobEval.initialize( evalContext, params );
		return jobEval;
	}

	@Override
	@NotNull
	public JobReconcile instantiateJobReconcile(@NotNull EvalContext evalContext, @NotNull final JobReconcile.JobSpecReconcile params) throws MXException, RemoteException {
		// Reconcile jobs follow the same construct-then-initialize pattern; the dispatcher's
		// reconciliation path invokes them without an MBO argument.
		final JobReconcile job = new JobReconcileImpl();
		job.initialize( evalContext, params );
		return job;
	}
	
	@Override
	@NotNull
	public JobRelationshipEval instantiateJobRelationEval(@NotNull EvalContext evalContext, @NotNull final JobRelationshipEval.JobSpecRelationshipEval params) throws MXException, RemoteException {
		// Relationship evals are the jobs that the dispatcher's doRelationEvals path invokes with
		// the current MBO once this method returns.
		final JobRelationshipEval job = new JobRelationshipEvalImpl();
		job.initialize( evalContext, params );
		return job;
	}

	@Override
	@NotNull
	public JobPartialReconcile instantiateJobPartialReconcile(@NotNull EvalContext evalContext, @NotNull final JobPartialReconcile.JobSpecPartialReconcile params) throws MXException, RemoteException {
		final JobPartialReconcileImpl job = new JobPartialReconcileImpl();
		job.initialize( evalContext, params );
		return job;
	}

	@Override
	@NotNull
	public JobPreload instantiateJobPreload(@NotNull EvalContext evalContext, @NotNull final JobPreload.JobSpecPreload jobSpec) throws MXException, RemoteException {
		final JobPreload job = new JobPreloadImpl();
		job.initialize( evalContext, jobSpec );
		return job;
	}

	@Override
	@NotNull
	public JobSqliteGeneration instantiateJobSqliteGeneration(@NotNull EvalContext evalContext, JobSqliteGeneration.JobSpecSqliteGeneration params) throws MXException, RemoteException {
		final JobSqliteGeneration job = new JobSqliteGenerationImpl();
		job.initialize( evalContext, params );
		return job;
	}
}
