/*
 * Supplies the synchronous initialization job: each call builds a new JobInitSynchronous and
 * initializes it with the given context and spec before returning it.
 */
package com.vallezo.maximo.notify.queue.catalog;

import com.vallezo.maximo.notify.queue.db.JobFactoryBase;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

import psdi.util.MXException;

public class JobFactorySyncInit extends JobFactoryBase {
	@NotNull
	@Override
	public JobInit instantiateJobInit(@NotNull EvalContext evalContext, @NotNull JobInit.JobSpecInit params) throws MXException, RemoteException {
		JobInit jobInit = new JobInitSynchronous();
		jobInit.initialize(evalContext, params);
		return jobInit;
	}
}
