package com.vallezo.maximo.notify.queue.db;

import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.JobFactorySyncInit;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

import psdi.util.MXException;

/**
 * A DB job factory which extends the sync factory; init finalization jobs are not supported.
 *
 */
public class JobFactoryDBSyncInit extends JobFactorySyncInit implements JobFactoryDB {

	@Override
	@NotNull
	public JobInitFinalize instantiateJobDbInitFinalize(@NotNull EvalContext evalContext, @NotNull final JobInitFinalize.JobSpecInitFinalize params) throws MXException, RemoteException {
		// Any dispatcher paired with this factory must never ask for a finalization job. The call
		// always throws UnsupportedOperationException.
		throw new UnsupportedOperationException("Init finalization jobs are not used by this " + JobFactory.class.getSimpleName());
	}

}
