/*
 * Wraps NotificationEvent items in an events root, writing each one as a notification element. The
 * list is created on the first addEvent, so a wrapper that never received an event writes no
 * children.
 */
package com.vallezo.maximo.notify.xml;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="events", namespace="http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = {"events"}, namespace="http://www.vallezo.com/maximo/notify")
public class NotificationEvents {

	private List<NotificationEvent> events = null;
	
	@XmlElement(name="notification", namespace="http://www.vallezo.com/maximo/notify")
	public List<NotificationEvent> getEvents()
	{
		return events;
	}
	public void setEvents(List<NotificationEvent> events) {
		this.events = events;
	}
	public void addEvent(NotificationEvent event)
	{
		if(events == null)
			events = new LinkedList<NotificationEvent>();
		events.add(event);
	}
}
