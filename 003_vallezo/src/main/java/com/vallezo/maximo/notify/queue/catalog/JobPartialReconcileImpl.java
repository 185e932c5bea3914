package com.vallezo.maximo.notify.queue.catalog;

import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.PropUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * JobPartialReconcile (IMPL) - Offloaded partial reconciliation process executed on the queue.
 */
public class JobPartialReconcileImpl
    implements JobPartialReconcile
{

    /**
     * Reads the packet size once per instance; 500 is the default passed to PropUtils.
     */
    protected EvalContext evalContext;
    private JobSpecPartialReconcile params;


    /*--[ For generating batches of evaluator jobs ]--*/
    private int commitBatchSize;
    private JobDispatcher jobDispatcher = JobConfig.getJobDispatcher();



    public JobPartialReconcileImpl() throws RemoteException, MXException {
        commitBatchSize = PropUtils.getIntMaxProp("informer.catalog.queue.commitbatchsize", 500);
    }




    @Override public void initialize(EvalContext evalContext, JobSpecPartialReconcile params) {
        this.params = params;
        this.evalContext = evalContext;
        // Set before invoke() so that every duplicate() taken there is made after the flag is on.
        evalContext.setFlag(EvalFlags.RECONCILIATION_PARTIAL);
    }


    /**
     * Musters the catalog-related records matching the job's complete related-set where-clause
     * and queues an evaluation job for each record and every language code, in batches.
     * @throws RemoteException Error to do with remote access.
     * @throws MXException Maximo failure.
     */
    @Override public void invoke() throws RemoteException, MXException {

        // The capacity matches the packet size, so a full packet fits without the list growing.
        Collection<JobEval.JobSpecEval> jobDefinitions = new ArrayList<JobEval.JobSpecEval>(commitBatchSize);

        // Start by mustering the related records for this catalog.
        MboSetRemote catalogRelatedToQueueSet = MXServer.getMXServer().getMboSet(params.getCatalogObjectName(), evalContext.getUserInfo());
        try {
            // Set up WHERE clause
            catalogRelatedToQueueSet.setWhere(params.completeRelatedSetWhere);
            // reset() makes the set query again with the where-clause set just above, instead of
            // keeping an earlier selection.
            catalogRelatedToQueueSet.reset();

            int currentBatchCount = 0;
            catalogRelatedToQueueSet.setFlag(MboConstants.DISCARDABLE, true);
            for (MboRemote catalogRelatedMbo = catalogRelatedToQueueSet.moveFirst(); catalogRelatedMbo != null; catalogRelatedMbo = catalogRelatedToQueueSet.moveNext()) {
                // Build entry to the evaluation job definition for this object
                for (String langCode : NotifyUtil.getLangCodes()) {
                    // One spec goes in per record per language code. For example, 200 records and
                    // 3 language codes give 600 specs, sent as a packet of 500 and a final packet
                    // of 100.
                    jobDefinitions.add(new JobEval.JobSpecEval(params.catalogId, params.revision, catalogRelatedMbo.getUniqueIDValue(), langCode));
                    // The guard avoids building the formatted message when debug logging is off.
                    if (NotifyConstants.INFORMER_CRQP_LOGGER.isDebugEnabled()) {
                        NotifyConstants.INFORMER_CRQP_LOGGER.debug(String.format("Queued evaluation of object %s with record id %d for catalog %d, langCode %s", catalogRelatedMbo.getName(), catalogRelatedMbo.getUniqueIDValue(), params.catalogId, langCode));
                    }
                    // Send 'packets' of work for queues according to prescribed size - starts on index 0.
                    if (++currentBatchCount >= commitBatchSize) {
                        // Each packet is sent with its own duplicate of the context.
                        jobDispatcher.doEvals(evalContext.duplicate(), jobDefinitions);
                        jobDefinitions.clear();   // Avoids massive and unnecessary arraylist re-allocation for packets > our starting array size
                        currentBatchCount = 0;
                    }
                }
            }
        } finally {
            // The set is closed before the final packet goes out. If iteration throws, packets
            // already dispatched stay queued and the unsent remainder is dropped. The final call
            // runs even when nothing matched, so the dispatcher may receive an empty collection.
            NotifyUtil.closeAndCleanup(catalogRelatedToQueueSet);
        }
        // If there are stragglers, send them as a final packet.
        jobDispatcher.doEvals(evalContext.duplicate(), jobDefinitions);
        jobDefinitions.clear();   // Again, avoids massive and unnecessary arraylist re-allocation for packets > our starting array size
    }


}
