/*
 * Turns committed record changes into a single pending NotifyEvent for one user, optionally
 * narrowed to a list of notification names and to one device. postCommitEventAction checks the
 * kind of record changed: per-user notification rows, catalog data rows (matched through the
 * shared catalog cache) and catalog-device rows. For a match it builds a NotifyEvent, stores it in
 * the event field, then calls notify() on the shared lock object so a thread waiting on that lock
 * can pick it up through getNotifyEvent. Only the latest event is kept.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.err.NoSuchCatalogException;
import com.vallezo.maximo.notify.util.CachedCatalog;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.xml.NotificationEvent;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public class NotifyListener implements EventListener {
	/**
	 * Monitor shared with the waiting side; it is only used to wake a waiter after the event field
	 * is set.
	 */
	private Object syncLock = null;
	private String userId = null;

	private MXLogger logger = NotifyConstants.INFORMER_LOGGER;
	private String objectName = null;
	/**
	 * A null list means every notification name matches; an empty list means none does.
	 */
	private List<String> notificationNames = null;
	private long recordId = 0;
	private long notificationId = 0;
	/**
	 * Holds the latest matching event only; each new match overwrites it whether or not it was
	 * read.
	 */
	private NotifyEvent event = null;
	private NotificationEvent.EVENT_TYPE type = NotificationEvent.EVENT_TYPE.NOTIFICATION;
	/**
	 * When above 0, catalog data events need an ISCATALOGDEVICE row for this device before an
	 * event is made; catalog-device events must carry this DEVICEKEY.
	 */
	private long deviceId = 0;
	
	/**
	 * No name filter, and deviceId stays 0, so the per-device lookup for catalog data is skipped.
	 */
	public NotifyListener(String userId, Object syncLock) {
		this.syncLock = syncLock;
		this.userId = userId;
		
	}
	
	public NotifyListener(String userId, Object syncLock, List<String> notificationNames) {
		this.syncLock = syncLock;
		this.userId = userId;
		this.notificationNames = notificationNames;
	}
	
	public NotifyListener(String userId, Object syncLock, List<String> notificationNames, long deviceId) {
		this.syncLock = syncLock;
		this.userId = userId;
		this.notificationNames = notificationNames;
		this.deviceId = deviceId;
	}

	
	/**
	 * Nothing happens before commit; events are built in postCommitEventAction.
	 */
	@Override 
	public void eventAction(EventMessage event) throws MXException {
		 
		
	}

	@Override
	public boolean eventValidate(EventMessage event) throws MXException {
		return true;
	}

	/**
	 * Each branch either returns with nothing stored or stores a new event and then wakes a
	 * waiter.
	 */
	@Override
	public void postCommitEventAction(EventMessage event) throws MXException {
		try {
			if (event.getEventObject() instanceof MboRemote) {
				MboRemote eventObject = (MboRemote) event.getEventObject();
				
				if (eventObject.getName().equalsIgnoreCase("ISUSERNOTIFICATION")) {
					// The user match ignores case, so "jsmith" and "JSMITH" both match.
					if (userId.equalsIgnoreCase(eventObject.getString("USERID"))) {
						// The dotted name reads the notification number through a relationship
						// from the per-user row.
						String notificationName = eventObject.getString("notify.notifynum");
						if (!isNotificationNameOfInterest(notificationName)) {
							return;
						}
						
						long notificationId = eventObject.getUniqueIDValue();
						long recordId = eventObject.getLong("RECORDID");
						String objectName = eventObject.getString("OBJECTNAME");
						Date lastUpdate = eventObject.getDate("LASTUPDATE");
						boolean active = eventObject.getBoolean("ACTIVE");
						NotificationEvent.EVENT_TYPE type = NotificationEvent.EVENT_TYPE.NOTIFICATION;
						this.event = new NotifyEvent(notificationId, recordId, objectName, 
								notificationName, lastUpdate, active, type,
								eventObject.getLong("SEQUENCE"));
						// notify() must be called while holding syncLock's monitor, or it throws
						// IllegalMonitorStateException. The event is set first so the woken thread
						// finds it.
						synchronized (syncLock) {
							syncLock.notify();
						}
					}
				} else if (eventObject.getName().equalsIgnoreCase("ISCATALOGDATA")) {
					try {
						// Catalogs missing from the cache for this id and revision throw
						// NoSuchCatalogException, which is caught below so the change is ignored.
						CachedCatalog catInfo = NotificationEventListenerManager.CatalogCache.getCatalogOrThrow(eventObject.getLong("CATALOGID"), eventObject.getLong("REVISION"));
						
						String notificationName = catInfo.notifyNum;
						if (!isNotificationNameOfInterest(notificationName)) {
							return;
						}
						
						long catalogId = catInfo.catalogId;
						String catalog = catInfo.catalogName;
						Date lastUpdate = eventObject.getDate("CHANGEDATE");
						String catalogPartitionName = null;
						if (deviceId > 0) {
							SqlFormat catalogDeviceFormat = null;
							// A row with no partition only matches device rows with no partition.
							// A row in partition "A" matches device rows in "A" or with no
							// partition.
							if (eventObject.isNull("PARTITIONNAME")) {
								catalogDeviceFormat = new SqlFormat("catalogid = :1 AND devicekey = :2 AND partitionname is null");
								catalogDeviceFormat.setLong(1, catInfo.catalogId);
								catalogDeviceFormat.setLong(2, deviceId);
							} else {
								catalogDeviceFormat = new SqlFormat("catalogid = :1 AND devicekey = :2 AND (partitionname = :3 OR partitionname is null)");
								catalogDeviceFormat.setLong(1, catInfo.catalogId);
								catalogDeviceFormat.setLong(2, deviceId);
								catalogDeviceFormat.setObject(3, "ISCATALOGDEVICE", "PARTITIONNAME", eventObject.getString("PARTITIONNAME"));
							}
							
							MboSetRemote catalogDeviceSet = null;
							try {
								MboRemote catalogDevice = null;
								catalogDeviceSet = eventObject.getMboSet("$catalogdevice" + deviceId, "ISCATALOGDEVICE", catalogDeviceFormat.format());
								// The set is reset so it is read afresh rather than reused from an
								// earlier call under the same name.
								catalogDeviceSet.reset();
								// The catalog is not assigned to this device, so no event is made.
								if (catalogDeviceSet.isEmpty()) {
									return;
								}
								catalogDevice = catalogDeviceSet.getMbo(0);
								// Only the first matching device row decides the partition name
								// passed on.
								catalogPartitionName = catalogDevice.isNull("PARTITIONNAME") ? null : catalogDevice.getString("PARTITIONNAME");
							} finally {
								// Runs on the early return as well, so the device set is always
								// released.
								NotifyUtil.closeAndCleanup(catalogDeviceSet);
							}
						}
						
						NotificationEvent.EVENT_TYPE type = NotificationEvent.EVENT_TYPE.CATALOG;
						long recordId = eventObject.getLong("RECORDID");
						
						this.event = new NotifyEvent(catalogId, catalog, catalogPartitionName, recordId, lastUpdate, type);
						this.event.setNotificationName(notificationName);
					
						synchronized(syncLock) {
							syncLock.notify();
						}
					} catch (NoSuchCatalogException e) {
						//catalog not cached, not a catalog we know about
					}
				}  else if (eventObject.getName().equalsIgnoreCase("ISCATALOGDEVICE")){
					// Catalog-device rows are not checked against the name filter; only the device
					// key decides.
					if (deviceId == eventObject.getLong("DEVICEKEY")) {
						type = NotificationEvent.EVENT_TYPE.CATALOG;
						long catalogId = eventObject.getLong("CATALOGID");
						String catalog = eventObject.getMboSet("CATALOG").getMbo(0).getString("CATALOG");
						
						String catalogPartitionName = eventObject.isNull("PARTITIONNAME") ? null : eventObject.getString("PARTITIONNAME");
						this.event = new NotifyEvent(catalogId, catalog, catalogPartitionName, recordId, new Date(), type);
						this.event.setNotificationName(eventObject.getString("CATALOG.NOTIFY.NOTIFYNUM"));
						// Marks the event as a catalog reset, as opposed to a data change.
						this.event.setCatalogReset(true);
						
						synchronized(syncLock) {
							syncLock.notify();
						}
					}
				}
			}
		} catch (RemoteException e) {
			// Remote failures are only logged. Nothing is stored and no waiter is woken.
			logger.error(e);
		}
	}

	/**
	 * Case-insensitive membership test. With names ["WO_ALERT"], "wo_alert" returns true and
	 * "PO_ALERT" returns false.
	 */
	boolean isNotificationNameOfInterest(String notificationName) {
		if (notificationNames != null) {
			boolean found = false;
			for (String name : notificationNames) {
				if (name.equalsIgnoreCase(notificationName)) {
					found = true;
					break;
				}
			}
			return found;
		} 
		return true;
	}
	
	@Override
	public void preSaveEventAction(EventMessage event) throws MXException {
		
	}
	
	/**
	 * Returns null until the first matching event, then the most recent one.
	 */
	public NotifyEvent getNotifyEvent() {		
		return event;
	}
	

}
