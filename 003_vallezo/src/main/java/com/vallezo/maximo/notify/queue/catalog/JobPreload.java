/*
 * Declares the contract for a queued catalog preload job: an implementation is initialized with an
 * evaluation context and a preload spec, then invoked, and invoke returns a boolean result.
 * JobSpecPreload carries the catalog id and revision from CatalogJobSpec, plus an optional job id
 * and extra parameter string, and is Serializable.
 */
package com.vallezo.maximo.notify.queue.catalog;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Objects;

import psdi.util.MXException;

/**
 * JobPreload - For queuing the preload of a catalog.
 */
public interface JobPreload {

    public static final int PRELOADPAGE_STATE_INCOMPLETE = 1;
    public static final int PRELOADPAGE_STATE_ACTIVE = 2;



    void initialize(EvalContext evalContext, JobSpecPreload params) throws MXException, RemoteException;


    boolean invoke() throws MXException, RemoteException;




/*==[ Job Specs ]=========================================================================================================*/

    public static class JobSpecPreload extends CatalogJobSpec implements Serializable {
        private static final long serialVersionUID = 2L;
        public final long jobId;
        public final String extraParams;
        public JobSpecPreload(long catalogid, long revision) {
            // Constructors that take no job id pass -1 in its place, and those that take no extra
            // parameters pass null.
            this(-1, catalogid, revision, null);
        }
        public JobSpecPreload(long catalogid, long revision, String extraParams) {
            this(-1, catalogid, revision, extraParams);
        }
        public JobSpecPreload(long jobId, long catalogid, long revision) {
            this(jobId, catalogid, revision, null);
        }
        public JobSpecPreload(long jobId, long catalogid, long revision, String extraParams) {
            super(catalogid, revision);
            this.jobId = jobId;
            this.extraParams = extraParams;
        }
        @Override public String toString() {
            return String.format("PreloadJob(catalogid=%d, catalogrevision=%d, extraparams=%s)", catalogId, revision, extraParams);
        }
        // Necessary for duplicate checking.
        @Override public boolean equals(Object obj) {
            // Equality ignores jobId, so two specs with the same catalog id, revision and extra
            // parameters are equal even if their job ids differ. Objects.equals lets two null
            // extraParams match.
            if (obj instanceof JobSpecPreload) {
                JobSpecPreload o = (JobSpecPreload) obj;
                return o.catalogId == catalogId && o.revision == revision && Objects.equals(o.extraParams, extraParams);
            }
            return false;
        }
    }

}
