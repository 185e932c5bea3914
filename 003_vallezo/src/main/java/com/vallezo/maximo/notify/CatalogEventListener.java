/*
 * Listens for Maximo object events on behalf of one catalog, optionally scoped to a listener
 * object with a relationship name or a where clause, and after commit turns add, update and delete
 * events into queued catalog evaluations. The constructors copy the catalog's id, notify id,
 * revision and object name, then pick an event filter from the configured filter factory.
 * postCommitEventAction re-resolves that filter through getEventFilter, which rebuilds it when the
 * factory instance changes. Handled events are remembered so that replays are skipped, and each
 * event that reaches the end of postCommitEventAction wakes the catalog queue through the NOTIFY
 * service.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.err.NoSuchCatalogException;
import com.vallezo.maximo.notify.filter.AcceptAllFilter;
import com.vallezo.maximo.notify.filter.BaseFilterFactory;
import com.vallezo.maximo.notify.filter.EventFilter;
import com.vallezo.maximo.notify.filter.FilterConfig;
import com.vallezo.maximo.notify.filter.FilterFactory;
import com.vallezo.maximo.notify.filter.FilterFactory2;
import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.EvalFlags;
import com.vallezo.maximo.notify.queue.catalog.JobConfig;
import com.vallezo.maximo.notify.queue.catalog.JobEval;
import com.vallezo.maximo.notify.queue.catalog.JobRelationshipEval;
import com.vallezo.maximo.notify.util.CachedCatalog;
import com.vallezo.maximo.notify.util.LogLevel;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.PerformanceTimer;
import com.vallezo.maximo.notify.util.WeakReferenceSet;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * For each Unique Catalog, register an individual Event Listener to get Bubbled up message event
 * from the MAXIMO events. Post commit, this queues evaluation of the catalog for adds, updates
 * and deletes.
 *
 */
public class CatalogEventListener implements EventListener{

	/**
	 * Property name quoted in the log messages below; this class never reads the property itself.
	 */
	public static final String KEY_EVENTFILTER = "informer.eventfilter";
	public final static MXLogger LOGGER = NotifyConstants.INFORMER_LOGGER;
	private static MXLogger logger = NotifyConstants.INFORMER_LOGGER;
	/**
	 * Times only the direct-evaluation path, from building the per-language specs through doEvals,
	 * and logs the elapsed milliseconds at DEBUG.
	 */
	private final PerformanceTimer timerSingleEvalQueue = new PerformanceTimer(MXLoggerFactory.getLogger("maximo.informer.crqp.nycha"),
			LogLevel.DEBUG, TimeUnit.MILLISECONDS,"Queueing evaluation of a single Catalog record change took %dms");
	/**
	 * Events are added here only once fully handled; a later post-commit call with an event
	 * already in the set returns before filtering or queueing.
	 */
	private final WeakReferenceSet<EventMessage> handledMessages = new WeakReferenceSet<EventMessage>();
	/**
	 * Cached filter. Null means none is built yet, either because a FilterFactory2 defers building
	 * to getEventFilter or because the factory instance changed.
	 */
	private EventFilter mEventFilter;
	private long catalogId; //catalog id
	private long revision;  
	private String catalogObject;
	private long notifyId;
	private String listenerObjectName = null;
	private String whereClause = null;
	private String relationship = null;
	/**
	 * Factory instance seen when mEventFilter was last set up; it is compared by identity to
	 * detect a replaced factory.
	 */
	private Object lastObservedFilterFactoryInstance;
	
	public CatalogEventListener(CatalogRemote catalog) throws MXException, RemoteException{
		if(catalog == null){
			throw new MXApplicationException("informer", "catalogCannotBeNull");
		}
		this.catalogId = catalog.getUniqueIDValue();
		this.notifyId = catalog.getLong("NOTIFYID");
		this.revision = catalog.getLong("REVISION");
		this.catalogObject = catalog.getString("OBJECTNAME");
		initEventFilter(catalog);
	}
	
	public CatalogEventListener(CatalogRemote catalog, String objectName, String relationship, String whereClause) throws MXException, RemoteException{
		if(catalog == null){
			throw new MXApplicationException("informer", "catalogCannotBeNull");
		}
		this.catalogId = catalog.getUniqueIDValue();
		this.notifyId = catalog.getLong("NOTIFYID");
		this.revision = catalog.getLong("REVISION");
		this.catalogObject = catalog.getString("OBJECTNAME");
		// These fields must be set before initEventFilter runs, since it reads whereClause and
		// relationship to choose which filter to request.
		this.listenerObjectName = objectName;
		this.whereClause = whereClause;
		this.relationship = relationship;
		initEventFilter(catalog);
	}

	/**
	 * Returns the configured filter factory. If obtaining it throws anything, including errors,
	 * the failure is logged and not rethrown, and a new BaseFilterFactory is returned instead.
	 */
	@NotNull
	private Object getFilterFactoryObj() throws MXApplicationException {
		Object factoryObj;
		try {
			factoryObj = FilterConfig.getInstance().getFilterFactory();
		} catch (final Throwable t) {
			logger.error(String.format(
					"Unable to instantiate event filter factory specified by the System Property `%s`. " +
							"No filtering will occur.",
					KEY_EVENTFILTER
			));
			factoryObj = new BaseFilterFactory();
		}
		return factoryObj;
	}

	/**
	 * Runs once from the constructors. FilterFactory2 is tested first, so a class implementing
	 * both interfaces takes the lazy path and its filter is built later from the cached catalog. A
	 * plain FilterFactory gets its filter now from the live CatalogRemote, and any other class
	 * falls back to accepting every event.
	 */
	private void initEventFilter(CatalogRemote catalog) throws RemoteException, MXException {
		final Object factoryObj = getFilterFactoryObj();

		lastObservedFilterFactoryInstance = factoryObj;

		final EventFilter eventFilter;
		
		if (factoryObj instanceof FilterFactory2) {
			mEventFilter = null;
		} else if (factoryObj instanceof FilterFactory) {
			final FilterFactory factory = (FilterFactory) factoryObj;

			// A non-empty where clause wins over a relationship name; when neither is set, the
			// catalog's main filter is used.
			if (whereClause != null && !whereClause.isEmpty()) {
				eventFilter = factory.getCatalogAnonRelationshipFilter(catalog, listenerObjectName, whereClause);
			} else if(relationship != null && !relationship.isEmpty()) {
				eventFilter = factory.getCatalogNamedRelationshipFilter(catalog, listenerObjectName, relationship);
			} else {
				eventFilter = factory.getCatalogMainFilter(catalog);
			}

			// A factory returning null means no filtering, so an AcceptAllFilter stands in.
			mEventFilter = (eventFilter != null) ? eventFilter : new AcceptAllFilter();
		} else {
			LOGGER.error(String.format(
					"The class specified via property `%s` implements neither `%s` nor `%s`, and will therefore be ignored.",
					KEY_EVENTFILTER, FilterFactory.class.getName(), FilterFactory2.class.getName()
			));
			mEventFilter = new AcceptAllFilter();
		}
	}

	/**
	 * Called for each event. Re-reading the factory on every call lets a replaced factory take
	 * effect, because an instance differing from the last one clears the cache. A FilterFactory2
	 * result is cached. The other branches return a fresh AcceptAllFilter without caching it, so
	 * their messages are logged on every event.
	 */
	@NotNull
	private EventFilter getEventFilter() throws MXException, RemoteException, NoSuchCatalogException {
		final Object factoryObj = getFilterFactoryObj();
		
		if (factoryObj != lastObservedFilterFactoryInstance) {
			mEventFilter = null;
			lastObservedFilterFactoryInstance = factoryObj;
		}

		if (mEventFilter != null) {
			return mEventFilter;
		} else if (factoryObj instanceof FilterFactory2) {
			final FilterFactory2 factory = (FilterFactory2) factoryObj;
			final EventFilter filter;
			// The catalog metadata comes from the shared cache keyed by id and revision, since no
			// CatalogRemote is held here. A failed lookup propagates, and postCommitEventAction
			// then bypasses the filter.
			final CachedCatalog catalogMeta = NotificationEventListenerManager.CatalogCache.getCatalogOrThrow(catalogId, revision);

			if (whereClause != null && !whereClause.isEmpty()) {
				filter = factory.getCatalogAnonRelationshipFilter(catalogMeta, listenerObjectName, whereClause);
			} else if (relationship != null && !relationship.isEmpty()) {
				filter = factory.getCatalogNamedRelationshipFilter(catalogMeta, listenerObjectName, relationship);
			} else {
				filter = factory.getCatalogMainFilter(catalogMeta);
			}

			mEventFilter = (filter != null) ? filter : new AcceptAllFilter();

			return mEventFilter;
		} else if (factoryObj instanceof FilterFactory) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn(String.format(
						"No cached Event Filter is available. The class specified via property `%s` does " +
								"not implement `%s` and therefore cannot be applied during runtime. No " +
								"filtering will occur.",
						KEY_EVENTFILTER, FilterFactory2.class.getName()
				));
			}
			return new AcceptAllFilter();
		} else {
			LOGGER.error(String.format(
					"No cached Event Filter is available. The class specified via property `%s` does not " +
							"implement `%s` and therefore cannot be applied during runtime. No filtering will occur.",
					KEY_EVENTFILTER, FilterFactory2.class.getName()
			));
			return new AcceptAllFilter();
		}
	}

	@Override
	public void postCommitEventAction(EventMessage event) throws MXException {
		// Only names ending in .add, .update or .delete are handled. Any other event returns at
		// once, without being recorded or waking the queue; for example, a name ending in .save
		// stops here.
		boolean isAutoAdd = event.getEventName().endsWith(".add");
		boolean isUpdate = event.getEventName().endsWith(".update");
		boolean isDelete = event.getEventName().endsWith(".delete");
		if(!isAutoAdd && !isUpdate && !isDelete){
			return;
		}
		//Ignore replayed events
		if(handledMessages.contains(event)){
			logger.debug("Ignoring replayed EventMessage for catalog id "+this.catalogId);
			return;
		}
		if(logger.isDebugEnabled()){
			logger.debug("Event action for catalog id "+this.catalogId);
		}
        Object eventObject = event.getEventObject();
        // Events whose object is not an MboRemote skip filtering and evaluation, but they are
        // still recorded and still wake the queue.
        if(eventObject instanceof MboRemote) {
			final MboRemote eventMbo = (MboRemote) eventObject;
			try {
				// A rejecting filter returns before the event is recorded, so the same event
				// delivered again is filtered again rather than treated as a replay.
				if (!getEventFilter().filterEvent(eventMbo)) {
					LOGGER.debug(String.format("Aborting evaluation of event action \"%1$s\", fired on %2$s (%3$s = %4$d), for Catalog %5$d (object %6$s), due to event filter",
						event.getEventName(), eventMbo.getName(), eventMbo.getUniqueIDName(), eventMbo.getUniqueIDValue(), catalogId, catalogObject));
					return;
				}
			} catch (final Exception e) {
				// A failing filter does not block the event: the exception is logged and
				// evaluation continues as if the filter had accepted it.
				logger.warn("Event filtering failed, due to an exception. Filter will be bypassed.", e);
			}
			try {
				final String eventName = event.toString();
				final String eventMboName = eventMbo.getName();
				final long eventMboUniqueId = eventMbo.getUniqueIDValue();
				final EvalContext evalContext = new EvalContext();
				// MBOEVENT is always set; USER_WAITING is added only when the change came from an
				// interactive user session.
				evalContext.setFlag(EvalFlags.MBOEVENT);
				if (eventMbo.getUserInfo().isInteractive()) {
					evalContext.setFlag(EvalFlags.USER_WAITING);
				}
				// Direct path: the changed record is itself of the catalog's object, and this
				// listener has neither a where clause nor a relationship.
				if (eventMbo.isBasedOn(catalogObject) && whereClause == null && relationship == null) {
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("Queueing evaluation of event %s with object %s and record id %d for catalog %d",
								eventName, eventMboName, eventMboUniqueId, catalogId));
					}
					timerSingleEvalQueue.start();
					// queue evaluation of the changed record for
					// each locale code
					final Collection<String> langCodes = NotifyUtil.getLangCodes();
					// One spec is built per language code, and all are passed in a single doEvals
					// call with a copy of the context. For example, two codes, EN and FR, give two
					// specs for the same record, catalog and revision.
					final Collection<JobEval.JobSpecEval> jobSpecs = new ArrayList<JobEval.JobSpecEval>(langCodes.size());
					for (String langCode : langCodes) {
						jobSpecs.add(new JobEval.JobSpecEval(eventMbo, catalogId, revision, langCode));
						if (logger.isDebugEnabled()) {
							logger.debug(String.format("Queueing evaluation of object %s with record id %d for catalog %d, langCode %s",
									eventMbo.getName(), eventMbo.getUniqueIDValue(), catalogId, langCode));
						}
					}
					JobConfig.getJobDispatcher().doEvals(evalContext.duplicate(), jobSpecs, eventMbo);
					timerSingleEvalQueue.stop();
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("Handled event %s with object %s and record id %d for catalog %d",
								event.toString(), eventMbo.getName(), eventMbo.getUniqueIDValue(), catalogId));
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("Handling event %s with object %s and record id %d for catalog %d",
								eventName, eventMboName, eventMboUniqueId, catalogId));
					}
					// Relationship path, where the where clause is checked before the relationship
					// name. A record of another object, under a listener with neither set, also
					// lands in this branch but queues nothing.
					if (whereClause != null) {
						if (logger.isDebugEnabled()) {
							logger.debug(String.format("Requesting evaluation of event %s with object %s and record id %d for catalog %d",
									eventName, eventMboName, eventMboUniqueId, catalogId));
						}
						// The boolean is false here with the where clause and true below with the
						// relationship name; that flag is the only difference between the two
						// requests.
						JobConfig.getJobDispatcher().doRelationEval(evalContext,
								new JobRelationshipEval.JobSpecRelationshipEval(notifyId, catalogId, revision, catalogObject, whereClause, false, eventMbo),
								eventMbo);
					} else if (relationship != null) {
						if (logger.isDebugEnabled()) {
							logger.debug(String.format("Requesting evaluation of event %s with object %s and record id %d for catalog %d",
									eventName, eventMboName, eventMboUniqueId, catalogId));
						}
						JobConfig.getJobDispatcher().doRelationEval(evalContext,
								new JobRelationshipEval.JobSpecRelationshipEval(notifyId, catalogId, revision, catalogObject, relationship, true, eventMbo),
								eventMbo);
					}
				}
			} catch (RemoteException e) {
				NotifyConstants.INFORMER_LOGGER.error("Error evaluating catalog update", e);
				throw new MXApplicationException("informer", "remoteError", e);
			}
		}
		// Recorded only after evaluation was queued or skipped without error, which is what makes
		// a later delivery of the same event count as a replay.
		handledMessages.add(event);
		if(logger.isDebugEnabled()){
			logger.debug(String.format("Post commit action %s for catalog id %d; waking any local Catalog queue processors",
					event.getEventName(), catalogId));
		}
		wakeCatalogQueue();
	}

	/**
	 * Looks up the NOTIFY service and asks it to wake the catalog queue. Remote and Maximo errors
	 * are only logged, so a failed wake-up never fails the committed event.
	 */
	private void wakeCatalogQueue() {
		try {
			final NotifyService notifyService = 
					(NotifyService) MXServer.getMXServer().lookup("NOTIFY");
			notifyService.wakeCatalogQueue();
		} catch (RemoteException | MXException e) {
			NotifyConstants.INFORMER_LOGGER.error("Error waking catalog queue for catalog update", e);
		}
	}

	/**
	 * Does no work before save or during the event. eventValidate always returns true, so this
	 * listener never vetoes a change and acts only after commit.
	 */
	@Override
	public void preSaveEventAction(EventMessage em) throws MXException {
	}

	@Override
	public void eventAction(EventMessage em) throws MXException {
	}

	@Override
	public boolean eventValidate(EventMessage em) throws MXException {
		return true;
	}

}
