/*
 * Turns each single-job dispatch of JobDispatcher into a call to the matching collection-based
 * method by wrapping the one job in an immutable singleton collection. Each single-job method is
 * final, so a subclass supplies only the collection versions, and every single dispatch runs
 * through them with the same context and, for eval and relation-eval, the same record. No state is
 * held here.
 */
package com.vallezo.maximo.notify.queue.db;

import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.JobDispatcher;
import com.vallezo.maximo.notify.queue.catalog.JobEval;
import com.vallezo.maximo.notify.queue.catalog.JobInit;
import com.vallezo.maximo.notify.queue.catalog.JobPartialReconcile;
import com.vallezo.maximo.notify.queue.catalog.JobPreload;
import com.vallezo.maximo.notify.queue.catalog.JobReconcile;
import com.vallezo.maximo.notify.queue.catalog.JobRelationshipEval;
import com.vallezo.maximo.notify.queue.catalog.JobSqliteGeneration;

import java.rmi.RemoteException;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Routes each single-job dispatch to the matching collection-based dispatch.
 */
public abstract class JobDispatcherBase implements JobDispatcher
{
	@Override
	public final void doEval(@NotNull EvalContext evalContext, @NotNull JobEval.JobSpecEval job, @NotNull MboRemote mbo)throws RemoteException, MXException
	{
		// Collections.singleton returns an immutable set of size one, so a collection-based
		// implementation that tries to add to or remove from it gets
		// UnsupportedOperationException.
		doEvals(evalContext, Collections.singleton(job), mbo);
	}

	@Override
	public final void doInit(@NotNull EvalContext evalContext, @NotNull JobInit.JobSpecInit job) throws RemoteException, MXException
	{
		doInits(evalContext, Collections.singleton(job));
	}

	@Override
	public final void doPreload(@NotNull EvalContext evalContext, @NotNull JobPreload.JobSpecPreload job) throws RemoteException, MXException
	{
		doPreloads(evalContext, Collections.singleton(job));
	}

	@Override
	public final void doRelationEval(@NotNull EvalContext evalContext, @NotNull JobRelationshipEval.JobSpecRelationshipEval job, @NotNull MboRemote mbo) throws RemoteException,MXException
	{
		// The record is passed on unchanged, so the collection version applies it to the single
		// job exactly as it would to each job of a larger batch.
		doRelationEvals(evalContext, Collections.singleton(job), mbo);
	}

	@Override
	public final void doPartialReconcile(@NotNull EvalContext evalContext, @NotNull JobPartialReconcile.JobSpecPartialReconcile job) throws RemoteException, MXException
	{
		doPartialReconciles(evalContext, Collections.singleton(job));
	}

	@Override
	public final void doReconciliation(@NotNull EvalContext evalContext, @NotNull JobReconcile.JobSpecReconcile job) throws RemoteException, MXException
	{
		doReconciliations(evalContext, Collections.singleton(job));
	}

	@Override
	public final void doSqliteGeneration(@NotNull EvalContext evalContext, @NotNull JobSqliteGeneration.JobSpecSqliteGeneration job) throws RemoteException, MXException
	{
		// Like the other wrappers, any RemoteException or MXException from the collection version
		// propagates unchanged to the caller.
		doSqliteGenerations(evalContext, Collections.singleton(job));
	}
}
