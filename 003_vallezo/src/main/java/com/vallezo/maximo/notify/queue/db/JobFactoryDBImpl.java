/*
 * Concrete DB job factory: inherits the generic job builders and adds the two DB-specific ones,
 * for init jobs and init-finalize jobs.
 */
package com.vallezo.maximo.notify.queue.db;

import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.JobInit;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

import psdi.util.MXException;

public class JobFactoryDBImpl extends JobFactoryBase implements JobFactoryDB {

	@Override
	@NotNull
	public JobInitFinalize instantiateJobDbInitFinalize(@NotNull EvalContext evalContext, @NotNull final JobInitFinalize.JobSpecInitFinalize params) throws MXException, RemoteException {
		// Unlike the other jobs, the finalize job takes its context and spec through the
		// constructor, with no separate initialize call.
		return new JobInitFinalize( evalContext, params );
	}

	@Override
	@NotNull
	public JobInit instantiateJobInit(@NotNull EvalContext evalContext, @NotNull final JobInit.JobSpecInit params) throws MXException, RemoteException {
		final JobInit jobInit = new JobInitDB();
		jobInit.initialize( evalContext, params );
		return jobInit;
	}

}
