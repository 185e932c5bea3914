/*
 * Root of the notification configuration document shown in the class comment. A notifyconfig
 * element holds an objects wrapper, with one object element per NotificationConfigObject, and each
 * object lists its own NotificationConfigAttribute entries. propOrder names objects as the only
 * property, so the wrapper is the root's only child. The list starts as an empty LinkedList so
 * callers can append straight away, and addObject rebuilds it if setObjects left it null.
 */
package com.vallezo.maximo.notify.xml;

import java.util.LinkedList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <notifyconfig>
 *   <objects>
 *     <object>
 *       <name>problem</name>
 *       <attributes>
 *         <attribute>
 *           <name>itemname</name>
 *           <length>32</length>
 *           <type>ALN</type>
 *         </attribute>
 *         <attribute>
 *           <name>itemsetid</name>
 *           <length>200</length>
 *           <type>ALN</type>
 *         </attribute>
 *         <attribute>
 *           <name>company</name>
 *           <length>15</length>
 *           <type>UPPER</type>
 *         </attribute>
 *         <attribute>
 *           <name>name</name>
 *           <length>40</length>
 *           <type>ALN</type>
 *         </attribute>
 *       </attributes>
 *     </object>
 *   </objects>
 * </notifyconfig>
 */
@XmlRootElement(name = "notifyconfig", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType( propOrder = { "objects" }, namespace = "http://www.vallezo.com/maximo/notify" ) 
public class NotificationConfig {
    
	// LinkedList keeps insertion order, and that is the order in which object elements are
	// written.
	private LinkedList<NotificationConfigObject> objects = new LinkedList<NotificationConfigObject>();

	public NotificationConfig() {
	}

	@XmlElementWrapper(name = "objects", namespace = "http://www.vallezo.com/maximo/notify")
	@XmlElement(name = "object", namespace = "http://www.vallezo.com/maximo/notify")
	public LinkedList<NotificationConfigObject> getObjects() {
		return objects;
	}

	public void setObjects(LinkedList<NotificationConfigObject> objects) {
		this.objects = objects;
	}
	
	// Appends at the end. A null list, which can only come from setObjects(null), is replaced with
	// a new one first.
	public void addObject(NotificationConfigObject object) {
		if (objects == null)
			objects = new LinkedList<NotificationConfigObject>();
		
		objects.add(object);
	}	
}
