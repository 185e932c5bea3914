/*
 * Carries one property as three string elements, written in name, description and value order.
 * JAXB fills it through the public no-arg constructor and the setters, and the three-argument
 * constructor builds one in a single call. Nothing is checked, so a null field is stored and
 * marshalled as it is.
 */
package com.vallezo.maximo.notify.xml.export;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A system property exported with a profile: name, description and value.
 */
@XmlRootElement(name="property",namespace="http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = {"name","description","value"},namespace="http://www.vallezo.com/maximo/notify")
public class NotifyProperty {
	private String name;
	private String description;
	private String value;

	// JAXB needs this no-argument constructor for unmarshalling.
	public NotifyProperty() {
	}

	// Stores the three values as given, so nulls are kept.
	public NotifyProperty(String name, String description, String value) {
		this.name = name;
		this.description = description;
		this.value = value;
	}

	@XmlElement(name="name",namespace="http://www.vallezo.com/maximo/notify")
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@XmlElement(name="description",namespace="http://www.vallezo.com/maximo/notify")
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	@XmlElement(name="value",namespace="http://www.vallezo.com/maximo/notify")
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
