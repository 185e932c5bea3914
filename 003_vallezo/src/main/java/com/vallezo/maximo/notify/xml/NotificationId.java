/*
 * Records one notification reference for JAXB as a notification element holding notificationid,
 * lastupdate and sequence in that order. The two- and three-argument constructors fill it in one
 * step, and lastupdate is kept as plain text rather than a Date.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="notification", namespace="http://www.vallezo.com/maximo/notify")
@XmlType(propOrder={"id", "lastupdate", "sequence"},namespace="http://www.vallezo.com/maximo/notify")
public class NotificationId {
	private long id;
	private String lastupdate = null;
	// Defaults to 0, so an instance built with the two-argument constructor writes a sequence of
	// 0.
	private long sequence = 0;
	
	// No-arg constructor that JAXB needs for unmarshalling.
	public NotificationId(){}
	
	public NotificationId(long id, String lastupdate)
	{
		this.id = id;
		this.lastupdate =  lastupdate;
	}
	
	public NotificationId(long id, String lastupdate, long sequence)
	{
		this.id = id;
		this.lastupdate =  lastupdate;
		this.sequence = sequence;
	}
	@XmlElement(name="notificationid", namespace="http://www.vallezo.com/maximo/notify")
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	@XmlElement(name="lastupdate", namespace="http://www.vallezo.com/maximo/notify")
	public String getLastupdate() {
		return lastupdate;
	}
	public void setLastupdate(String lastupdate) {
		this.lastupdate = lastupdate;
	}
	@XmlElement(name="sequence", namespace="http://www.vallezo.com/maximo/notify")
	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}
}
