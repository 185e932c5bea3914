/*
 * Describes one object in a notify definition as JAXB element `object`: its name, the parent
 * object and relationship that lead to it, a main flag, its position and its attributes.
 * NotifyExport sorts these by objOrder through ObjectComparator and validates the name,
 * relationship and attributes.
 */
package com.vallezo.maximo.notify.xml.export;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="object",namespace="http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = {"objectName","parent","relationship","main","objOrder","attributes"},namespace="http://www.vallezo.com/maximo/notify") 
public class NotifyObjectExport {
	private String objectName = null;
	private String parent = null;
	private String relationship = null;
	private boolean isMain = false;
	// Sort key read by ObjectComparator; the default is 0, so objects never given an order sort
	// ahead of positive orders.
	private int objOrder = 0;
	// Stays null until addAttribute or setAttributes runs, so callers such as
	// NotifyExport.validate must check for null.
	private List<NotifyAttributeExport> attributes = null;
	
	public NotifyObjectExport() {
		
	}
	
	@XmlElement(name="objectname",namespace="http://www.vallezo.com/maximo/notify")
	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
	
	@XmlElement(name="parent",namespace="http://www.vallezo.com/maximo/notify")
	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}
	
	@XmlElement(name="relationship",namespace="http://www.vallezo.com/maximo/notify")	
	public String getRelationship() {
		return relationship;
	}

	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}
	
	// Written as element `ismain`. The bean property is "main" because of the isMain/setMain pair,
	// which is why propOrder lists "main".
	@XmlElement(name="ismain",namespace="http://www.vallezo.com/maximo/notify")
	public boolean isMain() {
		return isMain;
	}

	public void setMain(boolean isMain) {
		this.isMain = isMain;
	}
	
	@XmlElement(name="objectorder",namespace="http://www.vallezo.com/maximo/notify")
	public int getObjOrder() {
		return objOrder;
	}
	
	public void setObjOrder(int objOrder) {
		this.objOrder = objOrder;
	}

	@XmlElementWrapper(name="attributes",namespace="http://www.vallezo.com/maximo/notify")
	@XmlElement(name="attribute",namespace="http://www.vallezo.com/maximo/notify")
	public List<NotifyAttributeExport> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<NotifyAttributeExport> attributes) {
		this.attributes = attributes;
	}
	
	public void addAttribute(NotifyAttributeExport attribute) {
		// Creates the list on the first add, so an object with no attributes keeps a null list.
		if (this.attributes == null)
			this.attributes = new LinkedList<NotifyAttributeExport>();
		this.attributes.add(attribute);
	}

	

}
