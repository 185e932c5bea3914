/*
 * Declares the contract for a queued full reconciliation job: initialize takes an evaluation
 * context and a spec, and must run before invoke. JobSpecReconcile holds only the catalog id and
 * revision from CatalogJobSpec.
 */
package com.vallezo.maximo.notify.queue.catalog;

import java.io.Serializable;
import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * JobReconcile (INTF) - Offloaded reconciliation process executed on the queue.
 * @see JobReconcileImpl
 */
public interface JobReconcile {

    void initialize(EvalContext evalContext, JobSpecReconcile params) throws RemoteException, MXException;

    void invoke() throws MXException, RemoteException;


    public static class JobSpecReconcile extends CatalogJobSpec implements Serializable {
        private static final long serialVersionUID = 2L;
        public JobSpecReconcile(long catalogId, long revision) {
            super(catalogId, revision);
        }
        public String toString() {
            return String.format("ReconcileJob(catalogId=%d, catalogRevision=%d)", catalogId, revision);
        }
    }
}
