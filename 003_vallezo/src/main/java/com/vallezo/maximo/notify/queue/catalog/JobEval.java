/*
 * Evaluation job contract plus its serializable spec. A spec pins a catalog revision, a language
 * code and a record id. A job receives a context and spec through initialize and runs through
 * invoke, with or without a record.
 */
package com.vallezo.maximo.notify.queue.catalog;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface JobEval {

    public void initialize(EvalContext context, JobSpecEval jobSpec) throws MXException, RemoteException;

    public void invoke() throws MXException, RemoteException;

    public void invoke(@Nullable MboRemote mbo) throws MXException, RemoteException;

    static class JobSpecEval extends CatalogJobSpec implements Serializable {
        private static final long serialVersionUID = 2L;
        public final String langCode;
        public final long recordid;

        /**
         * Takes the record id from the mbo's unique id, so the spec keeps no reference to the mbo
         * itself.
         */
        public JobSpecEval(MboRemote mbo, long catalogid, long revision, @NotNull String langCode) throws RemoteException, MXException {
            super(catalogid, revision);
            this.recordid = mbo.getUniqueIDValue();
            this.langCode = langCode;
        }

        public JobSpecEval(long catalogId, long revision, long recordId, @NotNull String langCode) {
            super(catalogId, revision);
            this.recordid = recordId;
            this.langCode = langCode;
        }

        @Override
        public String toString() {
            return String.format("EvaluationJob(catalogid=%d, catalogrevision=%d, langcode=%s, recordid=%d)", catalogId, revision, langCode, recordid);
        }


        /**
         * Value equality over the four identifying fields; the inherited catalogid is derived from
         * catalogId and so needs no separate check.
         */
        @SuppressWarnings("RedundantIfStatement")
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof JobSpecEval) {
                final JobSpecEval o = (JobSpecEval) obj;
                return (
                        o.catalogId == catalogId
                                && o.revision == revision
                                && o.langCode.equals(langCode)
                                && o.recordid == recordid
                );
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields, so equal specs hash equally; for example, two specs for
            // catalog 5, revision 2, "EN", record 10 collide as intended.
            return Arrays.hashCode(new Object[]{catalogId, revision, langCode, recordid});
        }
    }

}
