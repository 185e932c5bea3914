/*
 * One domain entry: a value and its description, written in that order inside a domainvalue
 * element and collected by NotificationDomain.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "domainvalue", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType( propOrder = { "value", "description" }, namespace = "http://www.vallezo.com/maximo/notify" ) 
public class NotificationDomainValue {

	private String value = null;
	
	private String description = null;

	public NotificationDomainValue() {
	}

	// The first argument becomes value and the second becomes description. The explicit super()
	// call only runs Object's constructor.
	public NotificationDomainValue(String itemnum, String desc) {
		super();
		this.value = itemnum;
		this.description = desc;
	}

	@XmlElement(name = "value", namespace = "http://www.vallezo.com/maximo/notify")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@XmlElement(name = "description", namespace = "http://www.vallezo.com/maximo/notify")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
