/*
 * Rebuilds a catalog's ISCATALOGDATA rows synchronously under a new revision. initialize stores
 * the spec and sets the INITIALIZATION flag on the context, and the same context is later handed
 * to every JobEval it creates. invoke increments the catalog revision, fetches the cached catalog
 * at that revision and evaluates each matching record once per enabled language. It then generates
 * a preload if the catalog supports one. Finally it sets INITIALIZED, but only if no other
 * revision increment happened in the meantime.
 */
package com.vallezo.maximo.notify.queue.catalog;

import com.vallezo.maximo.notify.Catalog;
import com.vallezo.maximo.notify.NotificationEventListenerManager;
import com.vallezo.maximo.notify.err.NoSuchCatalogException;
import com.vallezo.maximo.notify.queue.db.JobFactory;
import com.vallezo.maximo.notify.util.CachedCatalog;
import com.vallezo.maximo.notify.util.MboUtil;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public class JobInitSynchronous implements JobInit {
	public static final MXLogger LOGGER = NotifyConstants.INFORMER_CRQP_LOGGER;

	private EvalContext evalContext;
	private JobInit.JobSpecInit params;
	
	public JobInitSynchronous() throws RemoteException, MXException {
	}

	@Override
	public void initialize(EvalContext evalContext, final JobSpecInit params) {
		this.params = params;
		this.evalContext = evalContext;
		// Setting the flag on the shared context makes every JobEval created at step 3 take its
		// initialization branch, inserting rows or posting reconcile jobs.
		evalContext.setFlag(EvalFlags.INITIALIZATION);
	}

	/**
	 * Evaluates the records in ISCATALOGDATA that belong to this catalog. 
	 * Adds/Removes records based on where-criteria.
	 * Creates a preload if the catalog supports it.
	 */
	@Override
	public void invoke() throws RemoteException, MXException {
		final long catalogId = params.catalogId;
		
		// Step 1: Increment the catalog revision
		Long newRevBox[] = new Long[1];
		// The new revision leaves the anonymous visitor through a one-element array.
		MboUtil.visitSingleMboWithRetry(evalContext.getUserInfo(),
				"ISCATALOG", catalogId, new NotifyUtil.MboVisitor() {
			@Override
			public void visit(@NotNull MboRemote catalog) throws RemoteException, MXException {
				newRevBox[0] = ((Catalog)catalog).incrementRevisionNumber();
			}
		}, 5);
		// All later steps use this revision, so evaluations write rows under it and leave rows of
		// older revisions untouched.
		final long revision = newRevBox[0];
		
		// Step 2: Retrieve the newly bumped revision
		final CachedCatalog cachedCatalog;
		try {
			// If the new revision is not cached, the job stops before writing any rows, although
			// the revision has already been incremented.
			cachedCatalog = NotificationEventListenerManager.CatalogCache.getCatalogOrThrow(catalogId, revision);
		} catch (NoSuchCatalogException e) {
			LOGGER.warn(String.format("Initialization job %s is no-op because no Catalog with ID %d and Revision %d was found.",
					params, catalogId, revision));
			return;
		}
		
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Initialization job %s will now clean up any old records, before generating new ones.", params));
		}
		
		// Step 3: Set each NEW ISCATALOGDATA row's INSCOPE flag (and HASH/XML values for those rows whose INSCOPE is TRUE).
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Initialization job %s will now evaluate its individual records.", params));
		}
		
		final JobFactory jobFactory = JobConfig.getJobFactory();
		final Collection<String> langCodes = NotifyUtil.getLangCodes();
		// Only records matching the catalog's where-clause are visited, read-only.
		MboUtil.visitMbosReadOnly(evalContext.getUserInfo(), cachedCatalog.objectName, cachedCatalog.whereClause,
				new NotifyUtil.MboVisitor() {
					@Override
					public void visit(@NotNull MboRemote data) throws RemoteException, MXException {
						// Each record is evaluated once per enabled language, passing the loaded
						// record so JobEval does not reload it. Example: 100 records and 2
						// languages give 200 evaluations, each saving its own set.
						for (String langCode : langCodes) {
							jobFactory.instantiateJobEval(evalContext,
									new JobEval.JobSpecEval(catalogId, revision, data.getUniqueIDValue(), langCode))
								.invoke(data);
						}
					}
				});
		
		// Step 4: If Preload is supported, make it so.
		if (cachedCatalog.preloadSupported) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("Initialization job %s has completed evaluation of its individual records, and will now generate a Preload.", params));
			}
			
			// The preload is built for the same revision the records were just evaluated under.
			jobFactory.instantiateJobPreload(evalContext,
					new JobPreload.JobSpecPreload(catalogId, revision))
				.invoke();
		} else {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("Initialization job %s has completed evaluation of its individual records, and Preload is disabled for this Catalog.", params));
			}
		}
		
		// Step 5: Set INITIALIZED flag to true, unless the revision changed in the meantime.
		MboUtil.visitSingleMboWithRetry(evalContext.getUserInfo(),
				"ISCATALOG", catalogId, new NotifyUtil.MboVisitor() {
			@Override
			public void visit(@NotNull MboRemote catalog) throws RemoteException, MXException {
				long currentRevision = catalog.getLong("REVISION");
				// Guards against a concurrent initialization. Example: this run created revision 7
				// and another job moved the catalog to 8, so only a warning is logged and
				// INITIALIZED is not set here.
				if (currentRevision == revision) {
					catalog.setValue("INITIALIZED", true);
				} else {
					LOGGER.warn(String.format("Catalog is not being finalized because its revision has changed during our operation from %d to %d. Abandoning this initialization job: %s",
							revision, currentRevision, params));
				}
			}
		}, 5);
		
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Initialization job %s has completed, including Preload generation.", params));
		}
	}
}
