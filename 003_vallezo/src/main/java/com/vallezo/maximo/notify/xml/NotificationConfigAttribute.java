/*
 * One attribute entry of a configured object: name, length, Maximo type and an optional domain id,
 * written in that order as propOrder states. Defaults are length 50 and type ALN, so an attribute
 * built in code needs only a name. The type is held as a NotifyXMLUtils.MaximoType but travels
 * through XML as its constant name.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * <attribute>
 *   <name>itemname</name>
 *   <length>32</length>
 *   <type>ALN</type>
 * </attribute>
 */
@XmlRootElement(name = "attribute", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType( propOrder = { "name", "length", "type", "domainid" }, namespace = "http://www.vallezo.com/maximo/notify" ) 
public class NotificationConfigAttribute {
    
	private String name = null;
	
	private int length = 50;
	
	private NotifyXMLUtils.MaximoType type = NotifyXMLUtils.MaximoType.ALN;
	
	private String domainid = null;
	
	public NotificationConfigAttribute() {
	}

	@XmlElement(name = "name", required = true, namespace = "http://www.vallezo.com/maximo/notify")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = "length", required = true, namespace = "http://www.vallezo.com/maximo/notify")
	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	@XmlElement(name = "type", required = true, namespace = "http://www.vallezo.com/maximo/notify")
	public String getType() {
		// Returns the enum constant name, for example UPPER for the company attribute in the
		// sample.
		return type.toString();
	}

	public void setType(String type) {
		// Enum.valueOf needs the exact constant name. Any other spelling or case throws
		// IllegalArgumentException, and null throws NullPointerException, so the ALN default is
		// not kept on bad input.
		this.type = NotifyXMLUtils.MaximoType.valueOf(type);
	}
	
	public void setType(NotifyXMLUtils.MaximoType type) {
		this.type = type;
	}

	// Optional, unlike the other three elements. A missing domainid leaves the field null, and a
	// null value is left out on output.
	@XmlElement(name = "domainid", required = false, namespace = "http://www.vallezo.com/maximo/notify")
	public String getDomainid() {
		return domainid;
	}

	public void setDomainid(String domainid) {
		this.domainid = domainid;
	}
}
