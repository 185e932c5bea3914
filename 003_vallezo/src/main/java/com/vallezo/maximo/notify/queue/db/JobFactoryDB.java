package com.vallezo.maximo.notify.queue.db;

import com.vallezo.maximo.notify.queue.catalog.EvalContext;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

import psdi.util.MXException;

/**
 * A job factory which additionally creates DB initialization finalization jobs.
 *
 */

public interface JobFactoryDB extends JobFactory { 
	/**
	 * Instantiates a {@link JobInitFinalize}
	 * @param evalContext eval context
	 * @param params job parameters
	 * @return new job
	 */
	@NotNull JobInitFinalize instantiateJobDbInitFinalize(@NotNull EvalContext evalContext, @NotNull final JobInitFinalize.JobSpecInitFinalize params) throws MXException, RemoteException;
}
