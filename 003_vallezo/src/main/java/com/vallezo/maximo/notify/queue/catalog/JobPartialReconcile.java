/*
 * Describes a job that re-evaluates a related set of records for one catalog revision, carried as
 * a fully formatted where-clause. The direct constructor takes the clause as given, as JobEvalImpl
 * does with a unique-id clause. The second constructor derives it from a relationship evaluation
 * job and a parent record. It prefers the named relationship's SQL expression, falls back to the
 * anonymous where-clause and fails when neither is set, then formats the expression against the
 * parent record.
 */
package com.vallezo.maximo.notify.queue.catalog;

import com.vallezo.maximo.notify.util.StringUtils;

import java.io.Serializable;
import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboRemote;
import psdi.mbo.RelationInfo;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public interface JobPartialReconcile {	
	void initialize(EvalContext evalContext, JobSpecPartialReconcile params) throws RemoteException, MXException;
	/**
	 * Performs this job.
	 */
	void invoke() throws RemoteException, MXException;
	
	class JobSpecPartialReconcile extends CatalogJobSpec implements Serializable {
		private static final long serialVersionUID = 2L;
		
		/**
		 * Already formatted, so consumers can apply it with setWhere without binding further
		 * values.
		 */
		@NotNull
		public final String completeRelatedSetWhere;

		public JobSpecPartialReconcile(long catalogId, long revision, @NotNull String completeRelatedSetWhere) {
			super(catalogId, revision);
			this.completeRelatedSetWhere = completeRelatedSetWhere;
		}
		
		public JobSpecPartialReconcile(JobRelationshipEval.JobSpecRelationshipEval job, @NotNull MboRemote parentMbo) throws RemoteException, MXException {
			super(job.catalogId, job.revision);
			
			String expression;
			if (!StringUtils.isEmpty(job.relationshipName)) {
				// The relationship is resolved on the parent's own object; an unknown name raises
				// invalidParameter instead of producing an empty clause.
				RelationInfo relationInfo = parentMbo.getThisMboSet().getMboSetInfo().getRelationInfo(job.relationshipName);
				if (relationInfo == null) {
					throw new MXApplicationException("informer", "invalidParameter", new Object[]{JobSpecPartialReconcile.class,
							String.format("%s could not resolve relationship %s.%s", job.getClass(), parentMbo.getName(), job.relationshipName)});
				}
				expression = relationInfo.getSqlExpr();
			} else if (!StringUtils.isEmpty(job.anonWhereClause)) {
				expression = job.anonWhereClause;
			} else {
				throw new MXApplicationException("informer", "invalidParameter", new Object[]{JobSpecPartialReconcile.class,
						String.format("%s instance contains neither a named relationship nor an anonymous where-clause", job.getClass())});
			}
			// Formatting against parentMbo fills the expression's bind references from the parent
			// record, so the stored clause no longer depends on the parent.
			completeRelatedSetWhere = new SqlFormat(parentMbo, expression).format();
		}
		
		@Override
		public String toString() {
			return String.format("PartialReconcliationJob(catalogId=%d, catalogRevision=%d, whereClause=%s)", catalogId, revision, completeRelatedSetWhere);
		}
    }
}
