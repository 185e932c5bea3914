package com.vallezo.maximo.notify.queue.catalog;

import com.vallezo.maximo.notify.NotificationEventListenerManager;
import com.vallezo.maximo.notify.util.MboSetIterator;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.PropUtils;
import com.vallezo.maximo.notify.util.StringUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * JobRelationshipEval (IMPL) - evaluator jobs which must be ensured to cascade over ALL langcodes.<br/>
 * This job carries out the task of triggering langcode-cascade, processed on the queue.
 */
public class JobRelationshipEvalImpl implements JobRelationshipEval {

    protected EvalContext evalContext;
    private JobSpecRelationshipEval params;

    /*--[ For generating batches of evaluator jobs ]--*/
    private int commitBatchSize;
    private JobDispatcher jobDispatcher = JobConfig.getJobDispatcher();



    public JobRelationshipEvalImpl() throws RemoteException, MXException {
        // The packet size is read once per instance; 500 is the default passed.
        this.commitBatchSize = PropUtils.getIntMaxProp("informer.catalog.queue.commitbatchsize", 500);
    }



    @Override public void initialize(EvalContext evalContext, JobSpecRelationshipEval params) {
        this.params = params;
        this.evalContext = evalContext;
        // Set before invoke() so that every duplicate() taken there is made after the flag is on.
        this.evalContext.setFlag(EvalFlags.RELATIONSHIP_EVAL);
    }


    /**
     * Retrieves the parent object identified by the job specification
     * and queues evaluations for its related records.
     * @throws RemoteException Error to do with remote access.
     * @throws MXException Maximo failure.
     */
    @Override public void invoke() throws RemoteException, MXException {
        UserInfo userInfo = evalContext.getUserInfo();
        MboSetRemote dataSet = MXServer.getMXServer().getMboSet(this.params.parentMboName, userInfo);
        try {
            // The parent is looked up again by ID. If no record has that ID, the job logs at info
            // level and queues nothing.
            MboRemote mbo = dataSet.getMboForUniqueId(this.params.parentRecordId);
            if (mbo == null) {
                NotifyConstants.INFORMER_CRQP_LOGGER.info(String.format("%s with unique ID %d could not be found. Relationship %s could not be evaluated to trigger updates to %s by proxy.", this.params.parentMboName, this.params.parentRecordId, this.params.relationshipName, NotificationEventListenerManager.CatalogCache.getCatalogOrNull(this.params.catalogId, this.params.revision)));
                return;
            }

            // Named relationships get flag DISCARDABLE here. Anonymous ones get it right after they are
            // created in invoke(MboRemote).
            if (!StringUtils.isEmpty(this.params.relationshipName)) {
                mbo.getMboSet(this.params.relationshipName).setFlag(MboConstants.DISCARDABLE, true);
            }

            invoke(mbo);

        } finally {
            // The finally also closes the set on the early return taken when the parent is
            // missing.
            NotifyUtil.closeAndCleanup(dataSet);
        }
    }


    /**
     * Retrieves all records relating to the prescribed parent and
     * creates langcode-cascaded jobs against every langcode defined
     * in the prevailing maximo session.<br/>
     * The related records are reached through the named relationship or,
     * failing that, through a relationship created on the fly from the
     * catalog object and the anonymous where-clause.
     * @param parentMbo The parent object whom the record relates to.
     * @throws RemoteException Error to do with remote access.
     * @throws MXException Maximo failure, or neither a relationship nor a where-clause supplied.
     */
    @Override public void invoke(@NotNull MboRemote parentMbo) throws RemoteException, MXException {

        // The capacity matches the packet size, so a full packet fits without the list growing.
        Collection<JobEval.JobSpecEval> jobDefinitions = new ArrayList<JobEval.JobSpecEval>(commitBatchSize);
        MboSetRemote catalogRelatedSet;

        // Named
        if (!StringUtils.isEmpty(this.params.relationshipName)) {
            catalogRelatedSet = parentMbo.getMboSet(this.params.relationshipName);
        }

        // Anonymous
        else if (!StringUtils.isEmpty(this.params.anonWhereClause)) {
            // The name comes from the object name plus the where-clause, so the same pair always
            // gives the same name. hashCode can be negative, which gives a name such as
            // "$isinfrelatedlstnr_-42".
            String relName = "$isinfrelatedlstnr_" + (this.params.catalogMboName + this.params.anonWhereClause).hashCode();  // must start with $ as we are creating it on the fly
            catalogRelatedSet = parentMbo.getMboSet(relName, this.params.catalogMboName, this.params.anonWhereClause);
            catalogRelatedSet.setFlag(MboConstants.DISCARDABLE, true);
        }

        // Invalid parameterization
        else {
            // Reached only when both fields are null or empty. Because the constructors always set
            // one of them, this means an empty relationship string was passed.
            throw new MXApplicationException("informer", "invalidParameter", new Object[] {JobPartialReconcile.JobSpecPartialReconcile.class, String.format("%s instance contains neither a named relationship nor an anonymous where-clause", this.params.getClass())});
        }


        // Resets after each full packet. With the default of 500 and 2 language codes, 250 related
        // records fill exactly one packet, and the final call then sends an empty list.
        int currentBatchCount = 0;
        MboSetIterator relItr = new MboSetIterator(catalogRelatedSet);
        for (MboRemote catalogRelatedMbo = relItr.moveFirst(); catalogRelatedMbo != null; catalogRelatedMbo = relItr.moveNext()) {
            // Build entry to the evaluation job definition for this object
            for (String langCode : NotifyUtil.getLangCodes()) {
                // One spec goes in per related record per language code. For example, 10 records
                // and 3 codes give 30 specs.
                jobDefinitions.add(new JobEval.JobSpecEval(this.params.catalogId, this.params.revision, catalogRelatedMbo.getUniqueIDValue(), langCode));
                if (NotifyConstants.INFORMER_CRQP_LOGGER.isDebugEnabled()) {
                    NotifyConstants.INFORMER_CRQP_LOGGER.debug(String.format("Queued evaluation of object %s with record id %d for catalog %d, langCode %s", catalogRelatedMbo.getName(), catalogRelatedMbo.getUniqueIDValue(), this.params.catalogId, langCode));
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

        // If there are stragglers, send them as a final packet.
        jobDispatcher.doEvals(evalContext.duplicate(), jobDefinitions);
        jobDefinitions.clear();   // Again, avoids massive and unnecessary arraylist re-allocation for packets > our starting array size
    }


}
