/*
 * Holds one notification event for JAXB, which writes it as an event element in the notify
 * namespace with child elements in propOrder sequence and the event type as a required type
 * attribute. An instance is filled either field by field through the setters or in one step from a
 * NotifyEvent. The update date is stored as text produced by ISO8601Formatter, so the XML property
 * is always a string rather than a Date. Numeric ids default to -1 and strings to null until they
 * are set.
 */
package com.vallezo.maximo.notify.xml;

import com.vallezo.maximo.notify.NotifyEvent;
import com.vallezo.maximo.notify.util.ISO8601Formatter;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists bean property names, not XML element names. eventType is left out because it
 * maps to an attribute, while every element property must appear here or JAXB rejects the class.
 */
@XmlRootElement(name="event", namespace="http://www.vallezo.com/maximo/notify")

@XmlType(propOrder={"objectName", "recordId", "notificationId", "name", "updateDate", "active", "catalogId", "catalog", "catalogPartition", "sequence"},namespace="http://www.vallezo.com/maximo/notify")
public class NotificationEvent 
{
	private String objectName = null;
	private long recordId = -1;
	private long notificationId = -1;
	private String name = null;
	private boolean active = false;
	private String updateDate = null;
	private long catalogId = -1;
	private String catalog = null;
	private String catalogPartition = null;
	private long sequence = -1;
	// JAXB writes the chosen constant's name as the type attribute value.
	public enum EVENT_TYPE  {NOTIFICATION, CATALOG,  INSTRUMENTATION, LOG, SCREENSHOT, LOG_LEVEL};
	// Defaults to NOTIFICATION, so an event made with the no-arg constructor still has a value for
	// the required type attribute.
	private EVENT_TYPE eventType = EVENT_TYPE.NOTIFICATION;
	
	// No-arg constructor that JAXB needs to create instances when unmarshalling.
	public NotificationEvent(){}
	
	// Copies every field from the given NotifyEvent, so event must be non-null or the first getter
	// call throws NullPointerException.
	public NotificationEvent(NotifyEvent event)
	{
		objectName = event.getObjectName();
		recordId = event.getRecordId();
		notificationId = event.getNotificationId();
		name = event.getNotificationName();
		// A null date leaves updateDate null, so the formatter is not called and the updatedate
		// element is left out of the output.
		if(event.getUpdateDate()!=null)
			updateDate = ISO8601Formatter.format(event.getUpdateDate());
		active = event.isActive();
		eventType = event.getType();
		catalogId = event.getCatalogId();
		catalog = event.getCatalog();
		catalogPartition = event.getCatalogPartition();
		sequence = event.getSequence();
	}
	@XmlElement(name="objectname", namespace="http://www.vallezo.com/maximo/notify")
	public String getObjectName()
	{
		return objectName;
	}
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
	@XmlElement(name="recordid", namespace="http://www.vallezo.com/maximo/notify")
	public long getRecordId() {
		return recordId;
	}
	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}
	@XmlElement(name="notificationid", namespace="http://www.vallezo.com/maximo/notify")
	public long getNotificationId() {
		return notificationId;
	}
	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}
	@XmlElement(name="notificationname", namespace="http://www.vallezo.com/maximo/notify")
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@XmlElement(name="active", namespace="http://www.vallezo.com/maximo/notify")
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	@XmlElement(name="updatedate", namespace="http://www.vallezo.com/maximo/notify")
	public String getUpdateDate() {
		return updateDate;
	}
	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}
	// Overload taking a Date; it stores the ISO8601Formatter text so the property keeps a single
	// string form for marshalling.
	public void setUpdateDate(Date updateDate) {
		this.updateDate = ISO8601Formatter.format(updateDate);
	}
	// Written as a type attribute on the event element, not as a child element.
	@XmlAttribute(name="type",required=true)
	public EVENT_TYPE getEventType() {
		return eventType;
	}
	public void setEventType(EVENT_TYPE eventType) {
		this.eventType = eventType;
	}
	@XmlElement(name="catalogid", namespace="http://www.vallezo.com/maximo/notify")
	public long getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(long catalogId) {
		this.catalogId = catalogId;
	}
	@XmlElement(name="catalog", namespace="http://www.vallezo.com/maximo/notify")
	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}
	@XmlElement(name="catalogpartition", namespace="http://www.vallezo.com/maximo/notify")
	public String getCatalogPartition() {
		return catalogPartition;
	}

	public void setCatalogPartition(String catalogPartition) {
		this.catalogPartition = catalogPartition;
	}
	@XmlElement(name="sequence", namespace="http://www.vallezo.com/maximo/notify")
	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

}
