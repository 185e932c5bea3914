/*
 * One configured object, matching the XML sample in the class comment: a required name, then an
 * attributes wrapper holding one attribute element per NotificationConfigAttribute. It sits inside
 * the objects list of NotificationConfig. Its attributes are kept in insertion order in a
 * LinkedList. The list starts empty so a new object can be filled at once, and adddAttribute
 * recreates it if setAttributes left it null.
 */
package com.vallezo.maximo.notify.xml;

import java.util.LinkedList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** 
 * <object>
 *   <name>problem</name>
 *   <attributes>
 *     <attribute>
 *       <name>itemname</name>
 *       <length>32</length>
 *       <type>ALN</type>
 *     </attribute>
 *     <attribute>
 *       <name>itemsetid</name>
 *       <length>200</length>
 *       <type>ALN</type>
 *     </attribute>
 *     <attribute>
 *       <name>company</name>
 *       <length>15</length>
 *       <type>UPPER</type>
 *     </attribute>
 *     <attribute>
 *       <name>name</name>
 *       <length>40</length>
 *       <type>ALN</type>
 *     </attribute>
 *   </attributes>
 * </object>
 */
@XmlRootElement(name = "object", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType( propOrder = { "name", "attributes" }, namespace = "http://www.vallezo.com/maximo/notify" ) 
public class NotificationConfigObject {
    
	private String name = null;
	
	private LinkedList<NotificationConfigAttribute> attributes = new LinkedList<NotificationConfigAttribute>();
	
	public NotificationConfigObject() {
	}

	@XmlElement(name = "name", required = true, namespace = "http://www.vallezo.com/maximo/notify")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElementWrapper(name = "attributes", namespace = "http://www.vallezo.com/maximo/notify")
	@XmlElement(name = "attribute", namespace = "http://www.vallezo.com/maximo/notify")
	public LinkedList<NotificationConfigAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(LinkedList<NotificationConfigAttribute> attributes) {
		this.attributes = attributes;
	}
	
	// Appends after the existing attributes; a null list is replaced first. Adding itemname,
	// itemsetid, company and name in that order produces the sample's four attribute elements in
	// the same order.
	public void adddAttribute(NotificationConfigAttribute attribute) {
		if (attributes == null)
			attributes = new LinkedList<NotificationConfigAttribute>();
		
		attributes.add(attribute);
	}
}
