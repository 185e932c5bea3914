/*
 * Contract for the component that runs catalog jobs: evaluations, relationship evaluations,
 * initialisations, preloads, SQLite generation and full or partial reconciliations. Each takes an
 * EvalContext and either one job spec or a collection of them. JobConfig supplies the configured
 * implementation, calls startUp when it commissions a new instance, and calls shutDown with a
 * timeout when it replaces one, turning a TimeoutException into an InformerConfException.
 */
package com.vallezo.maximo.notify.queue.catalog;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface JobDispatcher {
    /**
     * Single-record evaluation; the mbo travels alongside the spec, which on its own identifies
     * the record only by its unique id.
     */
    public void doEval(@NotNull EvalContext context, @NotNull JobEval.JobSpecEval jobSpec, @NotNull MboRemote mbo) throws RemoteException, MXException;

    public void doEvals(@NotNull EvalContext context, @NotNull Collection<JobEval.JobSpecEval> jobSpecs, @NotNull MboRemote mbo) throws RemoteException, MXException;

    /**
     * Batch variant without a current record; each spec still carries its catalog, revision,
     * language code and record id.
     */
    public void doEvals(@NotNull EvalContext context, @NotNull Collection<JobEval.JobSpecEval> jobSpecs) throws RemoteException, MXException;

    public void doInit(@NotNull EvalContext context, @NotNull JobInit.JobSpecInit jobSpec) throws RemoteException, MXException;

    public void doInits(@NotNull EvalContext context, @NotNull Collection<JobInit.JobSpecInit> jobSpecs) throws RemoteException, MXException;

    public void doPreload(@NotNull EvalContext context, @NotNull JobPreload.JobSpecPreload jobSpec) throws RemoteException, MXException;

    public void doPreloads(@NotNull EvalContext context, @NotNull Collection<JobPreload.JobSpecPreload> jobSpecs) throws RemoteException, MXException;

    public void doSqliteGeneration(@NotNull EvalContext context, @NotNull JobSqliteGeneration.JobSpecSqliteGeneration jobSpec) throws RemoteException, MXException;

    public void doSqliteGenerations(@NotNull EvalContext context, @NotNull Collection<JobSqliteGeneration.JobSpecSqliteGeneration> jobSpecs) throws RemoteException, MXException;

    /**
     * The relationship-evaluation methods mirror the evaluation ones, with single, record-bound
     * batch and record-less batch forms.
     */
    public void doRelationEval(@NotNull EvalContext context, @NotNull JobRelationshipEval.JobSpecRelationshipEval jobSpec, @NotNull MboRemote mbo) throws RemoteException, MXException;

    public void doRelationEvals(@NotNull EvalContext context, @NotNull Collection<JobRelationshipEval.JobSpecRelationshipEval> jobSpecs, @NotNull MboRemote mbo) throws RemoteException, MXException;

    public void doRelationEvals(@NotNull EvalContext context, @NotNull Collection<JobRelationshipEval.JobSpecRelationshipEval> jobSpecs) throws RemoteException, MXException;

    public void doReconciliation(@NotNull EvalContext context, @NotNull JobReconcile.JobSpecReconcile jobSpec) throws RemoteException, MXException;

    public void doReconciliations(@NotNull EvalContext context, @NotNull Collection<JobReconcile.JobSpecReconcile> jobSpecs) throws RemoteException, MXException;

    public void doPartialReconcile(@NotNull EvalContext context, @NotNull JobPartialReconcile.JobSpecPartialReconcile jobSpec) throws RemoteException, MXException;

    public void doPartialReconciles(@NotNull EvalContext context, @NotNull Collection<JobPartialReconcile.JobSpecPartialReconcile> jobSpecs) throws RemoteException, MXException;

    public void cancelBefore(@NotNull EvalContext context, long catalogId, long revision) throws RemoteException, MXException;

    public void cancelBefore(@NotNull EvalContext context, long catalogId) throws RemoteException, MXException;

    /**
     * JobConfig's dispatcher accessor calls this on each new instance it commissions.
     */
    public void startUp() throws MXException, RemoteException;

    /**
     * JobConfig passes one hour here; an implementation signals that its work did not stop in time
     * by throwing TimeoutException.
     */
    public void shutDown(int timeout, TimeUnit timeoutUnits) throws MXException, RemoteException, TimeoutException;

    public void onContentChanged() throws MXException, RemoteException;
}
