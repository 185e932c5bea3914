package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.err.NoSuchCatalogException;
import com.vallezo.maximo.notify.util.CachedCatalog;
import com.vallezo.maximo.notify.util.CachedNotifyAttribute;
import com.vallezo.maximo.notify.util.CachedNotifyObject;
import com.vallezo.maximo.notify.util.CachedNotifyProfile;
import com.vallezo.maximo.notify.util.InformerThread;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.mbo.MaximoCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Keeps the Maximo event listeners of every active profile, and the caches built from the profiles.
 * <p>
 * For each active profile it registers a NotifyEventListener on each trigger object (the main
 * notification object and the objects named in ALTTRIGROOT), a CatalogEventListener on the object
 * of each catalog and one on the object of each of the catalog's listener rows, and it caches the
 * profile's query clause and its tree of notification objects. A committed change of a profile or
 * a catalog registers that profile anew; reloading the Maximo cache ISPROFILEMANAGER registers all
 * of them anew. CatalogCache holds the catalogs.
 * <p>
 * The thread makes the first registration once Informer is initialized, and then ends.
 */
public class NotificationEventListenerManager extends InformerThread {

	public static final String CACHE_NAME = "ISPROFILEMANAGER";

	private static final String[] CHANGE_TOPICS = { "maximo.isnotify.*", "maximo.iscatalog.*" };

	/**
	 * Registrations of the active profiles by NOTIFYID. Every change of the registrations holds
	 * this map's lock.
	 */
	private static final Map<Long, NotificationEventRegistration> registrations = new HashMap<Long, NotificationEventRegistration>();

	/**
	 * The active profiles by NOTIFYID; a profile is cached once its listeners are registered.
	 */
	private static final Map<Long, CachedNotifyProfile> profiles = new ConcurrentHashMap<Long, CachedNotifyProfile>();

	private final CountDownLatch initCompletion = new CountDownLatch(1);

	public NotificationEventListenerManager(String threadName) {
		super(threadName, NotifyConstants.INFORMER_LOGGER);
	}

	@Override
	protected void runInformerTask() {
		try {
			MXServer.getMXServer().addToMaximoCache(CACHE_NAME, new ProfileCache());
			// Registered before the first pass, so a change committed during the pass is not missed.
			final ProfileChangeListener changeListener = new ProfileChangeListener();
			for (String topic : CHANGE_TOPICS) {
				MXServer.getEventTopicTree().register(topic, changeListener);
			}
			sync(null);
		} catch (Exception e) {
			logger.error("Registering the event listeners of the active profiles failed.", e);
		} finally {
			initCompletion.countDown();
		}
	}

	/**
	 * Returns once the first registration pass has ended, whether it succeeded or not.
	 */
	public void waitForInitCompletion() throws InterruptedException {
		initCompletion.await();
	}

	/**
	 * The query clause of an active profile; null for a workflow profile or a profile that is not
	 * active.
	 */
	@Nullable
	public static String getClause(long notifyId) {
		final CachedNotifyProfile profile = profiles.get(notifyId);
		return profile != null ? profile.getWhereClause() : null;
	}

	/**
	 * A copy of the main notification object of an active profile, with its attributes and
	 * children; null when the profile is not active.
	 */
	@Nullable
	public static CachedNotifyObject getCachedNotificationObject(long notifyId) {
		final CachedNotifyProfile profile = profiles.get(notifyId);
		return profile != null && profile.getMainObject() != null ? profile.getMainObject().clone() : null;
	}

	/**
	 * Registers the active profiles anew (all of them, or the one given) and removes the
	 * registrations of profiles that are no longer active. A profile's new listeners are
	 * registered before its old ones are removed; if registering fails, the old ones stay.
	 */
	private static void sync(@Nullable Long notifyId) throws RemoteException, MXException {
		synchronized (registrations) {
			final Set<Long> active = new HashSet<Long>();
			final MboSetRemote notifySet = MXServer.getMXServer().getMboSet("ISNOTIFY", MXServer.getMXServer().getSystemUserInfo());
			try {
				final SqlFormat sqlf = new SqlFormat(notifyId == null ? "active = :yes" : "active = :yes and notifyid = :1");
				if (notifyId != null) {
					sqlf.setLong(1, notifyId);
				}
				notifySet.setWhere(sqlf.format());
				notifySet.reset();
				for (MboRemote notify = notifySet.moveFirst(); notify != null; notify = notifySet.moveNext()) {
					active.add(notify.getUniqueIDValue());
					try {
						final NotificationEventRegistration previous = registrations.put(notify.getUniqueIDValue(), register(notify));
						if (previous != null) {
							unregister(previous);
						}
					} catch (MXException | RemoteException | RuntimeException e) {
						NotifyConstants.INFORMER_LOGGER.error(String.format("Registering the event listeners of profile %s failed.", notify.getString("NOTIFYNUM")), e);
					}
				}
			} finally {
				NotifyUtil.closeAndCleanup(notifySet);
			}

			for (Iterator<NotificationEventRegistration> it = registrations.values().iterator(); it.hasNext();) {
				final NotificationEventRegistration registration = it.next();
				if ((notifyId == null || notifyId == registration.getNotifyId()) && !active.contains(registration.getNotifyId())) {
					unregister(registration);
					profiles.remove(registration.getNotifyId());
					it.remove();
				}
			}
		}
	}

	/**
	 * Registers the listeners of one profile and caches it. On failure the listeners registered so
	 * far are removed again.
	 */
	private static NotificationEventRegistration register(MboRemote notify) throws RemoteException, MXException {
		final long notifyId = notify.getUniqueIDValue();
		final NotificationEventRegistration registration = new NotificationEventRegistration(notifyId, notify.getLong("REVISION"));
		try {
			final CachedNotifyObject mainObject = loadObjects(notify);

			final Set<String> triggerObjects = new LinkedHashSet<String>();
			if (mainObject != null) {
				triggerObjects.add(mainObject.getObjectName());
			}
			if (!notify.isNull("ALTTRIGROOT")) {
				for (String name : Arrays.asList(notify.getString("ALTTRIGROOT").split(","))) {
					if (!name.trim().isEmpty()) {
						triggerObjects.add(name.trim());
					}
				}
			}
			final NotifyEventListener notifyListener = new NotifyEventListener((NotifyRemote) notify);
			for (String objectName : triggerObjects) {
				final String subject = subject(objectName);
				registration.add(subject, MXServer.getEventTopicTree().register(subject, notifyListener));
			}

			final MboSetRemote catalogs = notify.getMboSet("CATALOG");
			for (MboRemote catalog = catalogs.moveFirst(); catalog != null; catalog = catalogs.moveNext()) {
				String subject = subject(catalog.getString("OBJECTNAME"));
				registration.add((Catalog) catalog, MXServer.getEventTopicTree().register(subject, new CatalogEventListener((CatalogRemote) catalog)), subject);

				final MboSetRemote listeners = catalog.getMboSet("CATALOGLISTENER");
				for (MboRemote listener = listeners.moveFirst(); listener != null; listener = listeners.moveNext()) {
					final String objectName = listener.getString("OBJECTNAME");
					subject = subject(objectName);
					registration.add((Catalog) catalog, MXServer.getEventTopicTree().register(subject,
							new CatalogEventListener((CatalogRemote) catalog, objectName, valueOrNull(listener, "RELATIONSHIP"), valueOrNull(listener, "WHERECLAUSE"))), subject);
				}
			}

			profiles.put(notifyId, new CachedNotifyProfile(notifyId, notify.getString("NOTIFYNUM"), valueOrNull(notify, "QUERY.CLAUSE"), mainObject));
			return registration;
		} catch (MXException | RemoteException | RuntimeException e) {
			unregister(registration);
			throw e;
		}
	}

	private static void unregister(NotificationEventRegistration registration) {
		for (Map.Entry<String, Integer> entry : registration.getRegistrations().entrySet()) {
			NotifyUtil.unregister(entry.getKey(), entry.getValue());
		}
		for (CatalogEventRegistration catalog : registration.getCatalogs()) {
			NotifyUtil.unregister(catalog.getSubject(), catalog.getRegId());
		}
	}

	/**
	 * The profile's notification objects, in OBJORDER, as a tree under the main object. Any other
	 * object hangs under the first object named by its PARENT; one whose parent is not found is
	 * left out.
	 */
	@Nullable
	private static CachedNotifyObject loadObjects(MboRemote notify) throws RemoteException, MXException {
		final Map<String, CachedNotifyObject> byName = new HashMap<String, CachedNotifyObject>();
		CachedNotifyObject mainObject = null;
		final MboSetRemote objects = notify.getMboSet("NOTIFYOBJECT");
		objects.setOrderBy("OBJORDER");
		objects.reset();
		for (MboRemote object = objects.moveFirst(); object != null; object = objects.moveNext()) {
			final boolean isMain = object.getBoolean("ISMAIN");
			final CachedNotifyObject cached = isMain ? new CachedNotifyObject(object.getString("OBJECTNAME"))
					: new CachedNotifyObject(object.getString("OBJECTNAME"), object.getString("RELATIONSHIP"), object.getString("PARENT"));

			final MboSetRemote attributes = object.getMboSet("NOTIFYATTRIBUTE");
			for (MboRemote attribute = attributes.moveFirst(); attribute != null; attribute = attributes.moveNext()) {
				cached.addAttribute(new CachedNotifyAttribute(attribute.getString("ATTRIBUTENAME"), attribute.getBoolean("CANEDIT")));
			}

			if (isMain) {
				mainObject = cached;
			} else if (byName.containsKey(cached.getParent())) {
				byName.get(cached.getParent()).addChild(cached);
			}
			if (!byName.containsKey(cached.getObjectName())) {
				byName.put(cached.getObjectName(), cached);
			}
		}
		return mainObject;
	}

	/**
	 * Events of the object bubble up to this subject, e.g. WORKORDER gives maximo.workorder.*.
	 */
	private static String subject(String objectName) {
		return "maximo." + objectName.toLowerCase() + ".*";
	}

	@Nullable
	private static String valueOrNull(MboRemote mbo, String attribute) throws RemoteException, MXException {
		return mbo.isNull(attribute) ? null : mbo.getString(attribute);
	}

	/**
	 * After a change of a profile or a catalog is committed: drops the catalog from the catalog
	 * cache and registers the profile anew. Failures are only logged, since the change is already
	 * committed.
	 */
	private static class ProfileChangeListener implements EventListener {

		@Override
		public void postCommitEventAction(EventMessage event) throws MXException {
			if (event.getEventObject() instanceof MboRemote) {
				final MboRemote mbo = (MboRemote) event.getEventObject();
				try {
					if (mbo.isBasedOn("ISCATALOG")) {
						CatalogCache.catalogs.remove(mbo.getUniqueIDValue());
					}
					sync(mbo.getLong("NOTIFYID"));
				} catch (MXException | RemoteException e) {
					NotifyConstants.INFORMER_LOGGER.error("Registering the event listeners of a changed profile failed.", e);
				}
			}
		}

		@Override
		public void preSaveEventAction(EventMessage event) throws MXException {
		}

		@Override
		public void eventAction(EventMessage event) throws MXException {
		}

		@Override
		public boolean eventValidate(EventMessage event) throws MXException {
			return true;
		}
	}

	/**
	 * The Maximo cache ISPROFILEMANAGER: a reload (with or without a key) clears the catalog cache
	 * and registers every active profile anew.
	 */
	private static class ProfileCache implements MaximoCache {

		@Override
		public String getName() {
			return CACHE_NAME;
		}

		@Override
		public void init() throws MXException {
		}

		@Override
		public void reload() throws MXException {
			CatalogCache.reloadCache();
			try {
				sync(null);
			} catch (RemoteException e) {
				throw new MXApplicationException("informer", "remoteError", e);
			}
		}

		@Override
		public void reload(String key) throws MXException {
			reload();
		}
	}

	/**
	 * The catalogs by CATALOGID, each at the latest revision read. A catalog is read from ISCATALOG
	 * on first use and again when a newer revision is asked for; an older revision is outdated.
	 */
	public static class CatalogCache {

		private static final ConcurrentHashMap<Long, CachedCatalog> catalogs = new ConcurrentHashMap<Long, CachedCatalog>();

		@NotNull
		public static CachedCatalog getCatalogOrThrow(long catalogId, long revision) throws NoSuchCatalogException, RemoteException, MXException {
			CachedCatalog catalog = catalogs.get(catalogId);
			if (catalog == null || catalog.catalogRevision < revision) {
				catalog = load(catalogId);
			}
			if (catalog == null) {
				throw NoSuchCatalogException.catalogIdInvalid(catalogId);
			}
			if (catalog.catalogRevision > revision) {
				throw NoSuchCatalogException.revisionOutdated(catalogId, revision);
			}
			if (catalog.catalogRevision < revision) {
				throw NoSuchCatalogException.revisionInvalid(catalogId, revision);
			}
			return catalog;
		}

		@NotNull
		public static CachedCatalog getCatalogOrThrow(String notifyNum, String catalogName) throws NoSuchCatalogException, RemoteException, MXException {
			for (CachedCatalog catalog : catalogs.values()) {
				if (catalog.notifyNum.equals(notifyNum) && catalog.catalogName.equals(catalogName)) {
					return catalog;
				}
			}
			final SqlFormat sqlf = new SqlFormat("catalog = :1 and notifyid in (select notifyid from isnotify where notifynum = :2)");
			sqlf.setObject(1, "ISCATALOG", "CATALOG", catalogName);
			sqlf.setObject(2, "ISNOTIFY", "NOTIFYNUM", notifyNum);
			final CachedCatalog catalog = load(sqlf);
			if (catalog == null) {
				throw NoSuchCatalogException.notifynumCatalogComboInvalid(notifyNum, catalogName);
			}
			return catalog;
		}

		@Nullable
		public static CachedCatalog getCatalogOrNull(long catalogId, long revision) throws RemoteException, MXException {
			try {
				return getCatalogOrThrow(catalogId, revision);
			} catch (NoSuchCatalogException e) {
				return null;
			}
		}

		/**
		 * The catalog at its latest revision read, or null when there is no such catalog.
		 */
		@Nullable
		public static CachedCatalog getCatalogOrNull(long catalogId) throws RemoteException, MXException {
			final CachedCatalog catalog = catalogs.get(catalogId);
			return catalog != null ? catalog : load(catalogId);
		}

		/**
		 * Forgets every catalog, so each is read again on its next use.
		 */
		public static void reloadCache() {
			catalogs.clear();
		}

		@Nullable
		private static CachedCatalog load(long catalogId) throws RemoteException, MXException {
			final SqlFormat sqlf = new SqlFormat("catalogid = :1");
			sqlf.setLong(1, catalogId);
			return load(sqlf);
		}

		@Nullable
		private static CachedCatalog load(SqlFormat where) throws RemoteException, MXException {
			final MboSetRemote catalogSet = MXServer.getMXServer().getMboSet("ISCATALOG", MXServer.getMXServer().getSystemUserInfo());
			try {
				catalogSet.setWhere(where.format());
				catalogSet.reset();
				final MboRemote mbo = catalogSet.moveFirst();
				if (mbo == null) {
					return null;
				}
				final CachedCatalog catalog = new CachedCatalog(mbo);
				// A read that ends late does not replace a newer revision read in the meantime.
				return catalogs.merge(catalog.catalogId, catalog, (cached, read) -> read.catalogRevision >= cached.catalogRevision ? read : cached);
			} finally {
				NotifyUtil.closeAndCleanup(catalogSet);
			}
		}
	}
}
