package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One attribute of a notification object: the value is the element text, the name and the flags
 * are XML attributes. A flag is "true" or null, and a null flag is left out.
 */
@XmlRootElement(name = "attribute", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType(namespace = "http://www.vallezo.com/maximo/notify")
public class NotificationAttribute {

	private String name = null;
	private String value = null;
	private String readonly = null;
	private String isuniqueid = null;
	private String hasDomain = null;

	public NotificationAttribute() {
	}

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlValue
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@XmlAttribute(name = "readonly")
	public String getReadonly() {
		return readonly;
	}

	public void setReadonly(String readonly) {
		this.readonly = readonly;
	}

	@XmlAttribute(name = "isuniqueid")
	public String getIsuniqueid() {
		return isuniqueid;
	}

	public void setIsuniqueid(String isuniqueid) {
		this.isuniqueid = isuniqueid;
	}

	@XmlAttribute(name = "hasdomain")
	public String getHasDomain() {
		return hasDomain;
	}

	public void setHasDomain(String hasDomain) {
		this.hasDomain = hasDomain;
	}
}
