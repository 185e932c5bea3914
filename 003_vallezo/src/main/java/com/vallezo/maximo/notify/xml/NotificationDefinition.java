/*
 * Pairs one notification name with its description. They are written as notificationname and then
 * description inside a notificationdefinition element, and NotificationDefinitions collects these
 * pairs into a list.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "notificationdefinition", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType( propOrder = { "notificationName", "description" }, namespace = "http://www.vallezo.com/maximo/notify" ) 
public class NotificationDefinition {
    
	private String notificationName = null;
	
	private String description = null;
	
	public NotificationDefinition() {
	}
	
	// For example, ("WORKORDERCHANGEWITHASSETXML", "Work Order Change with Asset") produces the
	// second entry of the sample in NotificationDefinitions.
	public NotificationDefinition( String notificationName, String description ) {
	    this.notificationName = notificationName;
	    this.description = description;
	}

	@XmlElement(name = "notificationname", namespace = "http://www.vallezo.com/maximo/notify")
	public String getNotificationName() {
		return notificationName;
	}

	public void setNotificationName(String notificationName) {
		this.notificationName = notificationName;
	}

	@XmlElement(name = "description", namespace = "http://www.vallezo.com/maximo/notify")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
