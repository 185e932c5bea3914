/*
 * A cron task that removes obsolete Informer catalog data. init wires the job repository and sets
 * a flag, and cronAction does nothing until that flag is set. A run uses one system connection and
 * one statement. It first deletes rows whose catalog no longer exists, then for each ISCATALOG
 * record deletes data from revisions older than the current one, then delegates purging of old
 * deletes, and commits once at the end. Some deletes run on the shared statement and others
 * through deleteIteratively on the accessor from DbConnectionManager.
 */
package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.notify.err.InformerException;
import com.vallezo.maximo.notify.queue.catalog.CatalogJobRepo;
import com.vallezo.maximo.notify.util.db.DataUtils;
import com.vallezo.maximo.notify.util.db.DbConnectionAccessor;
import com.vallezo.maximo.notify.util.db.DbConnectionAccessorKt;
import com.vallezo.maximo.notify.util.db.DbConnectionManager;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public class CatalogCleanupCronTask extends SimpleCronTask {

	/**
	 * Guards cronAction so that a run before init completes is a no-op.
	 */
	private boolean initialized = false;

	private CatalogJobRepo catalogJobRepo;

	@Override
	public void init() throws MXException {
		MXLogger logger = getCronTaskLogger();
		logger.info("Initializing the Informer command purge cron task");
		super.init();

		// The shared repository singleton is used later to discard queue jobs from older
		// revisions.
		this.catalogJobRepo = CatalogJobRepo.INSTANCE;

		initialized = true;
		logger.info("Initialized the Informer catalog purge cron task");
	}

	@Override
	public void cronAction() {
		MXLogger logger = getCronTaskLogger();

		if (!initialized) {
			return;
		}

		logger.info("Purging Informer catalog data for missing or invalid revisions.");

		final DBManager dbManager;
		try {
			dbManager = MXServer.getMXServer().getDBManager();
		} catch (RemoteException e) {
			logger.error("An error occurred while trying to access the DB manager: " + e.getMessage(), e);
			return;
		}

		ConnectionKey key = dbManager.getSystemConnectionKey();
		// The connection is taken before the try block so that the finally block can always free
		// its key.
		Connection cnn = dbManager.getConnection(key);

		try {
			Statement s = cnn.createStatement();

			try {
				// Orphans are removed first, so the per-catalog pass only sees rows that belong to
				// existing catalogs.
				purgeOrphanedData(s);

				MboSetRemote catalogSet = MXServer.getMXServer().getMboSet("ISCATALOG", this.getRunasUserInfo());
				// The set is only iterated and never changed, so it is flagged read-only.
				catalogSet.setFlag(MboConstants.READONLY, true);

				try {
					purgeOldRevisionData(s, catalogSet);
					CatalogDataCleanupUtil.INSTANCE.purgeOldDeletes(logger, cnn, catalogSet);
				} finally {
					NotifyUtil.closeAndCleanup(catalogSet);
				}
			} finally {
				NotifyUtil.close(s);
			}

			// The commit happens only after every step succeeds. An exception skips it and goes to
			// the catch blocks below.
			cnn.commit();

			logger.info("Catalog data purge operation complete");
		} catch (RuntimeException e) {
			logger.error("An error occurred while purging obsolete Catalog data; " + e.getMessage(), e);
			// The exception is rethrown only on versions that handle cron exceptions. On other
			// versions it is logged and swallowed.
			if (MaximoVersion.Companion.getSystemVersion().handlesCronExceptions()) {
				throw e;
			}
		} catch (Exception e) {
			logger.error("An error occurred while purging obsolete Catalog data; " + e.getMessage(), e);
			if (MaximoVersion.Companion.getSystemVersion().handlesCronExceptions()) {
				// Checked exceptions are wrapped, because cronAction declares none.
				throw new RuntimeException(e);
			}
		} finally {
			// The connection key is freed on every path, including the early exits through the
			// catch blocks.
			dbManager.freeConnection(key);
		}
	}

	/**
	 * Purge the data belonging to earlier revisions of each catalog.
	 */
	private void purgeOldRevisionData(Statement s, MboSetRemote catalogSet)
			throws MXException, RemoteException, SQLException {
		MXLogger logger = getCronTaskLogger();

		long numDeleted;

		final DbConnectionAccessor dbAccessor = DbConnectionManager.getInstance().getMaximoConnection();

		MboSetIterator catItr = new MboSetIterator(catalogSet);
		// Each ISCATALOG record is treated independently, with its own REVISION as the cut-off.
		for (MboRemote catalog = catItr.moveFirst(); catalog != null; catalog = catItr.moveNext()) {
			// Purge ISCATALOGDATA older revisions
			numDeleted = DbConnectionAccessorKt
					.deleteIteratively(dbAccessor, "iscatalogdata", "catalogdataid", "catalogid = ? AND revision < ?",
							new Long[] { catalog.getUniqueIDValue(), catalog.getLong("REVISION") }, null)
					.getSuccessfulDeletedIds().size();

			// Because && binds tighter than ||, enabling debug logs this line even when zero rows
			// were deleted. With info on, debug off and numDeleted 0, nothing is logged.
			if (numDeleted > 0l && logger.isInfoEnabled() || logger.isDebugEnabled()) {
				logger.info(java.lang.String.format(
						"For Catalog %1$s:%2$s, deleting %3$d ISCATALOGDATA records from earlier revisions",
						catalog.getString("NOTIFY.NOTIFYNUM"), catalog.getString("CATALOG"), numDeleted));
			}

			// Purge ISCATPRELOAD older revisions
			// -- also, their ISCATPREPAGE records
			DbConnectionAccessor.DeletionResult result = DbConnectionAccessorKt.deleteIteratively(dbAccessor,
					"iscatpreload", "catpreloadid",
					"catalogid = ? AND revision < ?",
					new Long[] { catalog.getUniqueIDValue(), catalog.getLong("REVISION") },
					new DataUtils.CascadeDeletion() {// for iscatprepage
						// Before each old preload is removed, its ISCATPREPAGE rows are deleted,
						// matched through that preload's preloaduid. If any page remains, an
						// InformerException is thrown.
						@Override
						public void deleteChildrenOf(Long catPreloadId) throws Exception {
							DbConnectionAccessor.DeletionResult res = DbConnectionAccessorKt.deleteIteratively(
									dbAccessor, "iscatprepage",
									"catprepageid",
									"preloaduid = (SELECT preloaduid FROM iscatpreload WHERE catpreloadid = ?)",
									new Long[] { catPreloadId }, null);

							if (res.getUnsuccessfulDeletedIds().size() > 0l) {
								throw new InformerException(
										"ISCATPREPAGE was not delete entirely for catpreloadid: " + catPreloadId);
							}
						}
					});

			if (result.getSuccessfulDeletedIds().size() > 0l && logger.isInfoEnabled() || logger.isDebugEnabled()) {
				logger.info(java.lang.String.format(
						"For Catalog %1$s:%2$s, deleting %3$d ISCATPRELOAD records from earlier revisions, as well as obsolete preloads of the current revision.",
						catalog.getString("NOTIFY.NOTIFYNUM"), catalog.getString("CATALOG"),
						result.getSuccessfulDeletedIds().size()));
			}

			// Preloads that could not be deleted are logged as an error only, and the loop
			// continues with the next catalog.
			if (result.getUnsuccessfulDeletedIds().size() > 0l) {
				logger.error(java.lang.String.format(
						"For Catalog %1$s:%2$s, %3$d ISCATPRELOAD records from earlier revisions could not be deleted",
						catalog.getString("NOTIFY.NOTIFYNUM"), catalog.getString("CATALOG"),
						result.getUnsuccessfulDeletedIds().size()));
			}

			// Purge out old revision ISNOTIFYRESOURCE records
			SqlFormat oldResourceSqlf = new SqlFormat(catalog,
					"resourcetype = 'CATALOG' AND notifyid = :notifyid AND name = :catalog "
							+ "AND version < ( "
							+ "  SELECT MAX(version) FROM isnotifyresource WHERE notifyid = :notifyid AND name = :catalog )");

			// SqlFormat binds :notifyid and :catalog from the catalog record. Only the highest
			// version per notify and name survives; for example, versions 1, 2 and 3 lose 1 and 2.
			numDeleted = s.executeUpdate("DELETE isnotifyresource WHERE " + oldResourceSqlf.format());

			if (numDeleted > 0l && logger.isInfoEnabled() || logger.isDebugEnabled()) {
				logger.info(java.lang.String.format(
						"For Catalog %1$s:%2$s, deleting %3$d obsolete ISNOTIFYRESOURCE records",
						catalog.getString("NOTIFY.NOTIFYNUM"), catalog.getString("CATALOG"), numDeleted));
			}

			// Purge out iscatalogdevice records
			SqlFormat oldCatRevSqlf = new SqlFormat(catalog,
					"catalogid = :catalogid AND revision < :revision");

			// Device rows whose revision is lower than the catalog's current REVISION are deleted.
			numDeleted = s.executeUpdate("DELETE iscatalogdevice WHERE " + oldCatRevSqlf.format());

			if (numDeleted > 0l && logger.isInfoEnabled() || logger.isDebugEnabled()) {
				logger.info(java.lang.String.format(
						"For Catalog %1$s:%2$s, deleting %3$d ISCATALOGDEVICE records from earlier revisions",
						catalog.getString("NOTIFY.NOTIFYNUM"), catalog.getString("CATALOG"), numDeleted));
			}

			// Queue jobs for revisions older than the current one are discarded through the
			// repository, not through SQL on this connection.
			numDeleted = catalogJobRepo.discardJobsForOlderRevisions(catalog.getLong("CATALOGID"), catalog.getLong("REVISION"));

			if (numDeleted > 0l && logger.isInfoEnabled() || logger.isDebugEnabled()) {
				logger.info(java.lang.String.format("Deleted %d orphaned Catalog queue jobs", numDeleted));
			}
		}
	}

	/**
	 * Remove all missing catalog data
	 */
	private void purgeOrphanedData(Statement s) throws SQLException, RemoteException, MXException {
		MXLogger logger = getCronTaskLogger();

		long numDeleted;

		final DbConnectionAccessor dbAccessor = DbConnectionManager.getInstance().getMaximoConnection();

		// Remove iscatalogattribute that have no catalogs
		numDeleted = s.executeUpdate(
				"DELETE iscatalogattribute WHERE catalogid NOT IN (SELECT catalogid FROM iscatalog)");

		// Unlike the per-revision logs, this checks only info, so zero counts are never logged
		// here.
		if (numDeleted > 0l && logger.isInfoEnabled()) {
			logger.info(java.lang.String.format("Deleted %d orphaned ISCATALOGATTRIBUTE records.", numDeleted));
		}

		// Remove iscataloglistener that have no catalogs
		numDeleted = s.executeUpdate(
				"DELETE iscataloglistener WHERE catalogid NOT IN (SELECT catalogid FROM iscatalog)");

		if (numDeleted > 0l && logger.isInfoEnabled()) {
			logger.info(java.lang.String.format("Deleted %d orphaned ISCATALOGLISTENER records.", numDeleted));
		}

		// Remove iscatalogdata that have no catalogs
		numDeleted = DbConnectionAccessorKt
				.deleteIteratively(dbAccessor, "iscatalogdata", "catalogdataid", "catalogid NOT IN (SELECT catalogid FROM iscatalog)",
						new Object[] {}, null)
				.getSuccessfulDeletedIds().size();
		if (numDeleted > 0l && logger.isInfoEnabled()) {
			logger.info(java.lang.String.format("Deleted %d orphaned ISCATALOGDATA records.", numDeleted));
		}

		// Remove iscatpreload that have no catalogs
		numDeleted = DbConnectionAccessorKt
				.deleteIteratively(dbAccessor, "iscatpreload", "catpreloadid", "catalogid NOT IN (SELECT catalogid FROM iscatalog)",
						new Object[] {}, null)
				.getSuccessfulDeletedIds().size();
		if (numDeleted > 0l && logger.isInfoEnabled()) {
			logger.info(java.lang.String.format("Deleted %d orphaned ISCATPRELOAD records.", numDeleted));
		}

		// Remove orphaned iscatpreload pages, except those in page state 1
		numDeleted = DbConnectionAccessorKt.deleteIteratively(dbAccessor, "iscatprepage", "catprepageid",
				"pagestate <> ? AND preloaduid NOT IN (SELECT preloaduid FROM iscatpreload)", new Integer[] { 1 }, null)
				.getSuccessfulDeletedIds().size();
		// The page purge runs after the preload purge, so pages whose preloads were removed just
		// before are caught in the same run.
		if (numDeleted > 0l && logger.isInfoEnabled()) {
			logger.info(java.lang.String.format("Deleted %d orphaned ISCATPREPAGE records.", numDeleted));
		}

		// CATALOG resources are kept only when a catalog exists whose notifyid and name match
		// them. All others are deleted.
		numDeleted = s.executeUpdate("DELETE isnotifyresource WHERE resourcetype = 'CATALOG' AND notifyresourceid NOT IN ( "
				+ "  SELECT r.notifyresourceid " + "  FROM isnotifyresource r "
				+ "  INNER JOIN iscatalog c ON (r.notifyid = c.notifyid and c.catalog = r.name))");

		if (numDeleted > 0l && logger.isInfoEnabled()) {
			logger.info(java.lang.String.format("Deleted %d orphaned ISNOTIFYRESOURCE records.", numDeleted));
		}

		// Remove iscatalogdevice records that have no catalogs
		numDeleted = s.executeUpdate(
				"DELETE iscatalogdevice WHERE catalogid NOT IN (SELECT catalogid FROM iscatalog)");

		// This is the last orphan step, and its effect is committed together with the revision
		// purge by cronAction.
		if (numDeleted > 0l && logger.isInfoEnabled()) {
			logger.info(java.lang.String.format("Deleted %d orphaned ISCATALOGDEVICE records.", numDeleted));
		}
	}
}
