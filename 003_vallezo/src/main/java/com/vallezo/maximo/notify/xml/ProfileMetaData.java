/*
 * Keeps ProfileObject entries merged by name. Because ProfileObject.equals compares names, adding
 * an object whose name is already present copies its attributes into the existing entry instead of
 * adding a second one. An object whose name is null never matches, so each one is appended.
 */
package com.vallezo.maximo.notify.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="metadata", namespace="http://www.vallezo.com/maximo/notify")
public class ProfileMetaData 
{
	ArrayList<ProfileObject> objects = new ArrayList<ProfileObject>();
	
	public void addProfileObject(ProfileObject object)
	{
		if(object == null)
			return;
		if(objects.indexOf(object) >= 0)
		{
			ProfileObject currentObject = objects.get(objects.indexOf(object));
			ArrayList<ProfileAttribute> attributes = object.getAttributes();
			for(ProfileAttribute attribute : attributes)
			{
				currentObject.addAttribute(attribute);
			}
		}
		else
		{
			objects.add(object);
		}
	}
	
	public ProfileObject getProfileObject(String name)
	{
		// Looks up by a temporary ProfileObject with the same name. A miss returns a new object
		// that is not added to the list, so changes to it are lost unless it is passed to
		// addProfileObject.
		int index = objects.indexOf(new ProfileObject(name));
		if( index >= 0)
		{
			return objects.get(index);
		}
		else
		{
			return new ProfileObject(name);
		}
	}
	
	@XmlElement(name="object", namespace="http://www.vallezo.com/maximo/notify")
	public ArrayList<ProfileObject> getObjects()
	{
		return objects;
	}
	
}
