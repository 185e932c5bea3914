package com.vallezo.maximo.notify.queue.catalog;

import java.io.Serializable;
import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * JobRelationshipEval is for evaluator jobs which must be ensured to cascade over ALL langcodes.<br/>
 * This job carries out the task of triggering langcode-cascade, processed on the queue.
 */
public interface JobRelationshipEval {


    void initialize(EvalContext evalContext, JobSpecRelationshipEval params) throws RemoteException, MXException;

    void invoke() throws RemoteException, MXException;
    void invoke(MboRemote parentMbo) throws RemoteException, MXException;


/*==[ Job Specs ]=========================================================================================================*/

    public static class JobSpecRelationshipEval implements Serializable {
        /**
         * Queued specs are serialized, so changing this value stops previously serialized specs
         * from being read back.
         */
        private static final long serialVersionUID = 2L;

        /*--[ Notify configuration ]--*/
        public final long notifyId;

        /*--[ Catalog defn ]--*/
        public final long catalogId;
        public final long revision;
        public final String catalogMboName;

        /*--[ Relationship specification ]--*/
        public final String parentMboName;
        /**
         * Unique ID of the parent; invoke() looks it up again with getMboForUniqueId when the job
         * runs.
         */
        public final long parentRecordId;
        /**
         * The constructors always set exactly one of relationshipName and anonWhereClause, and
         * leave the other null.
         */
        public final String relationshipName;
        public final String anonWhereClause;


        /**
         * isNamedRelationship decides how relationship is stored. It becomes either a relationship
         * name or a where-clause for a relationship built at run time against catalogMboName.
         */
        public JobSpecRelationshipEval(long notifyId, long catalogId, long revision,
                                       String catalogMboName, String relationship,
                                       boolean isNamedRelationship, String parentMboName,
                                       long parentRecordId) {
            this.notifyId = notifyId;
            this.catalogId = catalogId;
            this.revision = revision;
            this.catalogMboName = catalogMboName;
            this.parentMboName = parentMboName;
            this.parentRecordId = parentRecordId;

            if (isNamedRelationship) {
                this.relationshipName = relationship;
                this.anonWhereClause = null;
            }
            else {
                this.relationshipName = null;
                this.anonWhereClause = relationship;
            }
        }


        /**
         * Convenience constructor.
         * Unboxes the parent object-identification fields automatically
         * for you.
         * @param notifyId ID of the notify record responsible for the trigger.
         * @param catalogId Catalog ID.
         * @param revision Catalog version.
         * @param catalogMboName Object name in the parent catalog.
         * @param relationship Relationship name or where-clause.
         * @param isNamedRelationship A named relationship has been used, not a where-clause.
         * @param mbo Parent MBO instance - we unbox the unique id and object name for you.
         */
        public JobSpecRelationshipEval(long notifyId, long catalogId, long revision,
                                       String catalogMboName, String relationship,
                                       boolean isNamedRelationship, MboRemote mbo) throws RemoteException, MXException {
            this.notifyId = notifyId;
            this.catalogId = catalogId;
            this.revision = revision;
            this.catalogMboName = catalogMboName;
            // The name and unique ID are copied out of the MBO here, so the spec holds only
            // strings and longs rather than a remote reference.
            this.parentMboName = mbo.getName();
            this.parentRecordId = mbo.getUniqueIDValue();

            if (isNamedRelationship) {
                this.relationshipName = relationship;
                this.anonWhereClause = null;
            }
            else {
                this.relationshipName = null;
                this.anonWhereClause = relationship;
            }
        }


        @Override
        public String toString() {
            return String.format("RelationshipEvalJob(notifyId=%d, catalogId=%d, catalogRevision=%d, catalogObject=%s, parentMboName=%s, parentRecordId=%d, relationshipName=%s, anonWhereclause=%s)", notifyId, catalogId, revision, catalogMboName, parentMboName, parentRecordId, relationshipName, anonWhereClause);
        }
    }


}
