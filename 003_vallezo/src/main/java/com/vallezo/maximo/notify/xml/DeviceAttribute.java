package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One attribute reported by a device: the attribute name is the XML attribute "name", the value
 * the element text.
 */
@XmlRootElement(name = "attribute", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType(namespace = "http://www.vallezo.com/maximo/notify")
public class DeviceAttribute {

	private String attribute = null;
	private String value = null;

	public DeviceAttribute() {
	}

	@XmlAttribute(name = "name")
	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	@XmlValue
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
