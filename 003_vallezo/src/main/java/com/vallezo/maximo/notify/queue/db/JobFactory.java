package com.vallezo.maximo.notify.queue.db;

import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.JobEval;
import com.vallezo.maximo.notify.queue.catalog.JobInit;
import com.vallezo.maximo.notify.queue.catalog.JobPartialReconcile;
import com.vallezo.maximo.notify.queue.catalog.JobPreload;
import com.vallezo.maximo.notify.queue.catalog.JobReconcile;
import com.vallezo.maximo.notify.queue.catalog.JobRelationshipEval;
import com.vallezo.maximo.notify.queue.catalog.JobSqliteGeneration;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

import psdi.util.MXException;

/**
 * An implementator for job creation
 */
public interface JobFactory {
	
	/**
	 * Instantiates a {@link JobEval}
	 * @param evalContext eval context
	 * @param params job parameters
	 * @return new job
	 */
	public @NotNull JobEval instantiateJobEval( @NotNull EvalContext evalContext, @NotNull final JobEval.JobSpecEval params) throws MXException, RemoteException;
	
	/**
	 * Instantiates a {@link JobReconcile}
	 * @param evalContext eval context
	 * @param params job parameters
	 * @return new job
	 */
	public @NotNull JobReconcile instantiateJobReconcile( @NotNull EvalContext evalContext, @NotNull final JobReconcile.JobSpecReconcile params) throws MXException, RemoteException;

	
	/**
	 * Instantiates a {@link JobRelationshipEval}
	 * @param evalContext eval context
	 * @param params job parameters
	 * @return new job
	 */
	public @NotNull JobRelationshipEval instantiateJobRelationEval(@NotNull EvalContext evalContext, @NotNull final JobRelationshipEval.JobSpecRelationshipEval params) throws MXException, RemoteException;
	
	/**
	 * Instantiates a {@link JobPartialReconcile}
	 * @param evalContext eval context
	 * @param params job parameters
	 * @return new job
	 */
	public @NotNull JobPartialReconcile instantiateJobPartialReconcile( @NotNull EvalContext evalContext, @NotNull final JobPartialReconcile.JobSpecPartialReconcile params) throws MXException, RemoteException;


	/**
	 * Instantiates a {@link JobInit}
	 * @param evalContext eval context
	 * @param jobSpec job parameters
	 * @return new job
	 */
	public @NotNull JobInit instantiateJobInit(@NotNull EvalContext evalContext, @NotNull final JobInit.JobSpecInit jobSpec) throws MXException, RemoteException;

	/**
	 * Instantiates a {@link JobPreload}
	 * @param evalContext eval context
	 * @param jobSpec job parameters
	 * @return new job
	 */
	public @NotNull JobPreload instantiateJobPreload(@NotNull EvalContext evalContext, @NotNull final JobPreload.JobSpecPreload jobSpec) throws MXException, RemoteException;
	
	/**
	 * Instantiates a {@link JobSqliteGeneration}
	 * @param evalContext eval context
	 * @param jobSpec job parameters
	 * @return new job
	 */
	@NotNull JobSqliteGeneration instantiateJobSqliteGeneration(@NotNull EvalContext evalContext, final JobSqliteGeneration.JobSpecSqliteGeneration jobSpec) throws MXException, RemoteException;

}
