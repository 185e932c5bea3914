/*
 * JAXB data object for a status element: a code value and its description, both marked required
 * and written in that order.
 */
package com.vallezo.maximo.notify.commands;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "status", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = {"value","description"},namespace="http://www.vallezo.com/maximo/notify")
public class StatusDO{

	private String value;
	private String description;

	// The no-argument constructor lets JAXB create the object before filling it through the
	// setters.
	public StatusDO() {
		super();
	}

	public StatusDO(String value, String description) {
		this.value = value;
		this.description = description;
	}

	@XmlElement(name = "value", namespace = "http://www.vallezo.com/maximo/notify", required=true)
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@XmlElement(name = "description", namespace = "http://www.vallezo.com/maximo/notify", required=true)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
