/*
 * Groups unique ProfileAttribute entries under a name, written as an object element with a name
 * attribute and repeated attribute children. Equality depends only on the name, and
 * ProfileMetaData relies on this to find and merge objects.
 */
package com.vallezo.maximo.notify.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="object", namespace="http://www.vallezo.com/maximo/notify")
public class ProfileObject 
{
	String name = null;
	ArrayList<ProfileAttribute> attributes = new ArrayList<ProfileAttribute>();
	
	/**
	 * Private no-arg constructor; JAXB can still call it reflectively when unmarshalling.
	 */
	private ProfileObject()
	{
		
	}
	
	public ProfileObject(String name)
	{
		this.name = name;
	}
	
	public void addAttribute(ProfileAttribute attribute)
	{
		if(attribute == null)
			return;
		
		// Skips duplicates through indexOf, which uses ProfileAttribute.equals, so that class
		// decides what counts as a duplicate.
		if(attributes.indexOf(attribute) < 0)
			attributes.add(attribute);
	}
	
	@XmlElement(name="attribute", namespace="http://www.vallezo.com/maximo/notify")
	public ArrayList<ProfileAttribute> getAttributes()
	{
		return attributes;
	}
	@XmlAttribute(name="name")
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public boolean equals(Object object)
	{
		if(object instanceof ProfileObject)
		{
			ProfileObject other = (ProfileObject) object;
			// Counts as equal only when the other's name is non-null and matches this name, so an
			// object whose name is null equals nothing, not even itself.
			return other.getName()!=null && other.getName().equals(name);
		}
		else
			return false;
	}
}
