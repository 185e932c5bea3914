/*
 * Names a link from a NotificationObject to related NotificationObject nodes. The name is a
 * required attribute, and each related object is written directly as an object child with no
 * wrapper element. The list is null until the first addObject or setObjects, and while it is null
 * no object children are written.
 */
package com.vallezo.maximo.notify.xml;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="relationship", namespace="http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = {"objects"}, namespace="http://www.vallezo.com/maximo/notify")
public class NotificationRelationship {

	private List<NotificationObject> objects = null;
	private String name = null;
	
	@XmlAttribute(name="name",required=true)
	public String getName()
	{
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@XmlElement(name="object", namespace="http://www.vallezo.com/maximo/notify")
	public List<NotificationObject> getObjects() {
		return objects;
	}
	public void setObjects(List<NotificationObject> objects) {
		this.objects = objects;
	}
	
	public void addObject(NotificationObject object)
	{
		if(objects == null)
			objects = new LinkedList<NotificationObject>();
		objects.add(object);
	}
}
