/*
 * Serves as a JAXB tree node for one record: name and record id are required attributes, and
 * attributes and relationships become wrapped child lists. Each relationship can hold further
 * NotificationObject nodes, so the XML can nest to any depth. Both ways of adding attributes drop
 * entries whose value is null, so those entries never reach the output.
 */
package com.vallezo.maximo.notify.xml;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="object", namespace="http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = {"attributes", "relationships"}, namespace="http://www.vallezo.com/maximo/notify")
public class NotificationObject {

	private long recordid;
	private String name = null;
	// Starts as an empty list, unlike relationships, so addAttribute needs no null check and an
	// object with no attributes still writes an empty attributes wrapper.
	private List<NotificationAttribute> attributes =new LinkedList<NotificationAttribute>();
	// Stays null until addRelationship or setRelationships is called, and while it is null the
	// relationships wrapper is left out of the XML.
	private List<NotificationRelationship> relationships = null;
	
	@XmlAttribute(name="recordid",required=true)
	public long getRecordid() {
		return recordid;
	}
	public void setRecordid(long recordid) {
		this.recordid = recordid;
	}
	@XmlAttribute(name="name",required=true)
	public String getName()
	{
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@XmlElementWrapper(name="attributes", namespace="http://www.vallezo.com/maximo/notify")
	@XmlElement(name="attribute", namespace="http://www.vallezo.com/maximo/notify")
	public List<NotificationAttribute> getAttributes()
	{
		return attributes;
	}
	
	public void setAttributes(List<NotificationAttribute> attributes) {
		// Copies into a new ArrayList and keeps only entries with a non-null value. For example,
		// three entries where one value is null leave two, and the caller's list itself is not
		// stored.
		List<NotificationAttribute> newAttributes = new ArrayList<NotificationAttribute>();
		for(NotificationAttribute na : attributes)
		{
			if(na.getValue()!=null)
				newAttributes.add(na);
		}
		this.attributes = newAttributes;
	}
	public void addAttribute(NotificationAttribute attribute)
	{
		// A null attribute, or one whose value is null, is ignored without any error.
		if(attribute!=null && attribute.getValue()!= null)
			attributes.add(attribute);
	}
	@XmlElementWrapper(name="relationships", namespace="http://www.vallezo.com/maximo/notify")
	@XmlElement(name="relationship", namespace="http://www.vallezo.com/maximo/notify")
	public List<NotificationRelationship> getRelationships() {
		return relationships;
	}
	public void setRelationships(List<NotificationRelationship> relationships) {
		this.relationships = relationships;
	}
	public void addRelationship(NotificationRelationship relationship)
	{
		if(relationships == null)
			relationships = new LinkedList<NotificationRelationship>();
		relationships.add(relationship);
	}
	
}
