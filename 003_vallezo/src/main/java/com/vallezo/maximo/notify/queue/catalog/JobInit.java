/*
 * Contract for a catalog initialization job that must be initialized with a context and spec
 * before invoke; JobSpecInit adds a job id to the catalog id and revision.
 */
package com.vallezo.maximo.notify.queue.catalog;

import java.rmi.RemoteException;

import psdi.util.MXException;

public interface JobInit {	
	void initialize(EvalContext evalContext, JobInit.JobSpecInit params) throws RemoteException, MXException;
	/**
	 * Performs this job.
	 */
	void invoke() throws RemoteException, MXException;
	
	class JobSpecInit extends CatalogJobSpec {
		private static final long serialVersionUID = 2L;
		
		public final long jobId;
	
		public JobSpecInit(long jobId, long catalogid, long revision) {
			super(catalogid, revision);
			this.jobId = jobId;
		}
		
		@Override
		public String toString() {
			return String.format("InitJob(catalogId=%d, catalogRevision=%d, jobId=%d)", catalogId, revision, jobId);
		}
	}
}
