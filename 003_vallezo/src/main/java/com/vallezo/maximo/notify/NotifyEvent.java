package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.xml.NotificationEvent.EVENT_TYPE;

import java.util.Date;

/**
 * This is a simple wrapper to hold data used to track notification and
 * catalog update events.
 */
public class NotifyEvent {
	private long notificationId;
	private long recordId;
	private String objectName;
	private String notificationName;
	private Date updateDate = null;
	private boolean active;
	/**
	 * Defaults to NOTIFICATION. The no-argument constructor keeps this; every other constructor
	 * overwrites it.
	 */
	private EVENT_TYPE type = EVENT_TYPE.NOTIFICATION;
	private String action = null;
	/**
	 * Stays 0 on events built by the notification constructors.
	 */
	private long catalogId;
	private String catalog = null;
	private String catalogPartition = null;
	/**
	 * -1 marks an event built without a sequence; only the first constructor sets it.
	 */
	private long sequence = -1L;
	private boolean isCatalogReset = false;

	/**
	 * Constructor. This simply sets required properties.
	 * 
	 * @param notificationId
	 *            The id of the notification
	 * @param recordId
	 *            The id of the record whose notification list is being updated
	 * @param objectName
	 *            The name of the object whose notification list is being updated.
	 * @param notificationName
	 *            The name of the notification
	 * @param updateDate
	 *            The date the notification list was updated.
	 * @param active
	 *            Whether the record is active in the notification
	 * @param type
	 *            The event type
	 * @param sequence
	 *            The event sequence number
	 */
	public NotifyEvent(long notificationId, long recordId, String objectName, String notificationName, Date updateDate,
			boolean active, EVENT_TYPE type, long sequence) {
		super();
		this.notificationId = notificationId;
		this.recordId = recordId;
		this.objectName = objectName;
		this.notificationName = notificationName;
		this.updateDate = updateDate;
		this.active = active;
		this.type = type;
		this.sequence = sequence;
	}

	/**
	 * This constructor is used when creating an event corresponding to the update
	 * of a notification list.
	 * @param notificationId
	 * @param recordId
	 * @param objectName
	 * @param notificationName
	 * @param updateDate
	 * @param active
	 * @param type
	 */
	public NotifyEvent(long notificationId, long recordId, String objectName, String notificationName, Date updateDate,
			boolean active, EVENT_TYPE type) {
		// Leaves sequence at -1 and the catalog fields null.
		super();
		this.notificationId = notificationId;
		this.recordId = recordId;
		this.objectName = objectName;
		this.notificationName = notificationName;
		this.updateDate = updateDate;
		this.active = active;
		this.type = type;
	}
	
	/**
	 * This constrcutor is used when creating an event signalling an update to a catalog.
	 */
	public NotifyEvent(long catalogId, String catalog, String catalogPartition, long recordId, Date updateDate, EVENT_TYPE type) {
		// Catalog events leave notificationId at 0, objectName and notificationName null, active
		// false and sequence -1.
		this.recordId = recordId;
		this.catalogId = catalogId;
		this.updateDate = updateDate;
		this.type = type;
		this.catalog = catalog;
		this.catalogPartition = catalogPartition;
	}
	
	/**
	 * Constructor. No-argument constructor.
	 */
	public NotifyEvent() {
	}

	public long getNotificationId() {
		return notificationId;
	}

	public long getRecordId() {
		return recordId;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getNotificationName() {
		return notificationName;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public boolean isActive() {
		return active;
	}

	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public void setNotificationName(String notificationName) {
		this.notificationName = notificationName;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	public EVENT_TYPE getType() {
		return type;
	}

	public void setType(EVENT_TYPE type) {
		this.type = type;
	}

	public String getAction() {
		return action;
	}

	/**
	 * No constructor sets action, so it stays null until set here.
	 */
	public void setAction(String action) {
		this.action = action;
	}

	public long getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(long catalogId) {
		this.catalogId = catalogId;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public boolean isCatalogReset() {
		return isCatalogReset;
	}

	/**
	 * No constructor sets this, so it stays false until set here.
	 */
	public void setCatalogReset(boolean isCatalogReset) {
		this.isCatalogReset = isCatalogReset;
	}

	public String getCatalogPartition() {
		return catalogPartition;
	}

	public void setCatalogPartition(String catalogPartition) {
		this.catalogPartition = catalogPartition;
	}
}
