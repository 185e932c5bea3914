/*
 * Turns each row of a non-persistent request set into catalog reconciliation job specs when
 * execute runs, then hands those specs to the job dispatcher. Each row's flags pick one branch.
 * SCOPE builds two partial jobs, one for records entering the catalog and one for records leaving
 * it. DATA builds one partial job over records already in scope. A non-empty WHERECLAUSE alone
 * builds a plain partial job, and otherwise a full reconcile of the catalog revision is queued.
 * Full and partial specs are collected separately and dispatched in two batches, full first.
 */
package com.vallezo.maximo.notify.virtual;

import com.vallezo.maximo.notify.NotificationEventListenerManager;
import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.EvalFlags;
import com.vallezo.maximo.notify.queue.catalog.JobConfig;
import com.vallezo.maximo.notify.queue.catalog.JobPartialReconcile;
import com.vallezo.maximo.notify.queue.catalog.JobReconcile;
import com.vallezo.maximo.notify.util.CachedCatalog;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.NonPersistentMboSet;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * This class provides the means to allow a non-persistent mbo to execute code
 * when the save() method is called on it.
 */
public class CatalogReconcileSet extends NonPersistentMboSet {
	private static final long serialVersionUID = 6523807613842439167L;

	public CatalogReconcileSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	/**
	 * Each row added to this set is created as a CatalogReconcile.
	 */
	protected Mbo getMboInstance(MboSet mboSet) throws MXException, RemoteException {
		return new CatalogReconcile(mboSet);
	}
	
	@Override
	public void execute() throws MXException, RemoteException {
		Collection<JobPartialReconcile.JobSpecPartialReconcile> partialReconciles = new ArrayList<JobPartialReconcile.JobSpecPartialReconcile>();
		Collection<JobReconcile.JobSpecReconcile> reconciles = new ArrayList<JobReconcile.JobSpecReconcile>();
		
		// Flags are tested in order, so a row with both SCOPE and DATA set takes the SCOPE branch.
		// WHERECLAUSE is trimmed first, so a clause of only spaces counts as empty and, with no
		// flag set, yields a full reconcile.
		for (MboRemote mbo = moveFirst(); mbo != null; mbo = moveNext()) {
			String reconcileWhereClause = mbo.getString("WHERECLAUSE").trim();
			
			if (mbo.getBoolean("SCOPE")) {
				processScopeReconcile(partialReconciles, mbo, reconcileWhereClause);
			} else if (mbo.getBoolean("DATA")) {
				processDataReconcile(partialReconciles, mbo, reconcileWhereClause);
			} else if (reconcileWhereClause.length() > 0) {
				processPartialReconcile(partialReconciles, mbo, reconcileWhereClause);
			} else {
				processFullReconcile(reconciles, mbo);
			}
		}

		// Each batch gets its own duplicate of the user-waiting context, so the two batches share
		// no context object; a batch with an empty list is not dispatched.
		EvalContext evalContext = new EvalContext().setFlag(EvalFlags.USER_WAITING);
		if (reconciles.size() > 0) {
			JobConfig.getJobDispatcher().doReconciliations(evalContext.duplicate(), reconciles);
		}
		if (partialReconciles.size() > 0) {
			JobConfig.getJobDispatcher().doPartialReconciles(evalContext.duplicate(), partialReconciles);
		}
	}

	protected void processFullReconcile(Collection<JobReconcile.JobSpecReconcile> reconciles, MboRemote mbo) throws RemoteException, MXException {
		JobReconcile.JobSpecReconcile jobSpec = new JobReconcile.JobSpecReconcile(mbo.getLong("CATALOGID"), mbo.getLong("REVISION"));
		reconciles.add(jobSpec);
	}

	protected void processPartialReconcile(Collection<JobPartialReconcile.JobSpecPartialReconcile> partialReconciles, MboRemote mbo, String reconcileWhereClause) throws RemoteException,
			MXException {
		JobPartialReconcile.JobSpecPartialReconcile jobSpec = new JobPartialReconcile.JobSpecPartialReconcile(mbo.getLong("CATALOGID"), mbo.getLong("REVISION"), reconcileWhereClause);
		partialReconciles.add(jobSpec);
	}

	/**
	 * Take catalog clause "status='A'" and request clause "siteid='X'". The added job then covers
	 * "not exists(...) and (status='A') and (siteid='X')", and the removed job covers "exists(...)
	 * and not (status='A') and (siteid='X')". Records are matched both ways against the catalog's
	 * current definition.
	 */
	protected void processScopeReconcile(Collection<JobPartialReconcile.JobSpecPartialReconcile> partialReconciles, MboRemote mbo, String reconcileWhereClause) throws RemoteException, MXException {
		long catalogId = mbo.getLong("CATALOGID");
		long revision = mbo.getLong("REVISION");
		
		// The catalog for this id and revision comes from the cache. A null catalog clause is
		// treated as empty, which leaves in-scope membership as the only test.
		CachedCatalog catalog = NotificationEventListenerManager.CatalogCache.getCatalogOrThrow(catalogId, revision);
		String catalogWhereClause = catalog.whereClause != null ? catalog.whereClause.trim() : "";

		String catalogDataMembershipWhereClause = getCatalogDataMembershipWhereClause(mbo);

		StringBuilder addedReconcileWhereClause = new StringBuilder();
		addedReconcileWhereClause.append("not ").append(catalogDataMembershipWhereClause);
		if (catalogWhereClause.length() > 0) {
			addedReconcileWhereClause.append(" and (").append(catalogWhereClause).append(")");
		}
		if (reconcileWhereClause.length() > 0) {
			addedReconcileWhereClause.append(" and (").append(reconcileWhereClause).append(")");
		}
		JobPartialReconcile.JobSpecPartialReconcile addedJobSpec = new JobPartialReconcile.JobSpecPartialReconcile(catalogId, revision, addedReconcileWhereClause.toString());
		partialReconciles.add(addedJobSpec);

		StringBuilder removedReconcileWhereClause = new StringBuilder();
		removedReconcileWhereClause.append(catalogDataMembershipWhereClause);
		if (catalogWhereClause.length() > 0) {
			removedReconcileWhereClause.append(" and not (").append(catalogWhereClause).append(")");
		}
		if (reconcileWhereClause.length() > 0) {
			removedReconcileWhereClause.append(" and (").append(reconcileWhereClause).append(")");
		}
		JobPartialReconcile.JobSpecPartialReconcile removedJobSpec = new JobPartialReconcile.JobSpecPartialReconcile(catalogId, revision, removedReconcileWhereClause.toString());
		partialReconciles.add(removedJobSpec);
	}

	/**
	 * Limits a partial reconcile to records already in scope for the catalog revision. The request
	 * clause narrows it further when one is given.
	 */
	protected void processDataReconcile(Collection<JobPartialReconcile.JobSpecPartialReconcile> partialReconciles, MboRemote mbo, String reconcileWhereClause) throws RemoteException, MXException {
		long catalogId = mbo.getLong("CATALOGID");
		long revision = mbo.getLong("REVISION");
		
		String catalogDataMembershipWhereClause = getCatalogDataMembershipWhereClause(mbo);

		StringBuilder withinCatalogWhereClause = new StringBuilder(catalogDataMembershipWhereClause);
		if (reconcileWhereClause.length() > 0) {
			withinCatalogWhereClause.append(" and (").append(reconcileWhereClause).append(")");
		}

		JobPartialReconcile.JobSpecPartialReconcile removedJobSpec = new JobPartialReconcile.JobSpecPartialReconcile(catalogId, revision, withinCatalogWhereClause.toString());
		partialReconciles.add(removedJobSpec);
	}

	/**
	 * Builds the EXISTS test that marks a record as in scope for the row's catalog and revision.
	 * It joins iscatalogdata.recordid to the unique-id column of the object named in OBJECTNAME.
	 * Catalog id and revision are bound through SqlFormat, while the column name is read from the
	 * data dictionary and written straight into the SQL.
	 */
	protected String getCatalogDataMembershipWhereClause(MboRemote mbo) throws RemoteException, MXException {
		MboSetInfo mboSetInfo = MXServer.getMXServer().getMaximoDD().getMboSetInfo(mbo.getString("OBJECTNAME"));
		String uniqueColumnName = mboSetInfo.getAttribute(mboSetInfo.getUniqueIDName()).getEntityColumnName();
		
		String query = "exists (select 1 from iscatalogdata where recordid=" + uniqueColumnName + " and catalogid=:1 and revision=:2 and inscope=1)";
		SqlFormat sqlFormat = new SqlFormat(query);
		sqlFormat.setLong(1, mbo.getLong("CATALOGID"));
		sqlFormat.setLong(2, mbo.getLong("REVISION"));
		
		return sqlFormat.format();
	}
}
