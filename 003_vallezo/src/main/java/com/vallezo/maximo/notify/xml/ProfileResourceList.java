/*
 * Collects ProfileResourceListValue entries and writes them as resource elements inside a
 * resources wrapper. Values can be added directly or built from an MboRemote record through the
 * ProfileResourceListValue constructor.
 */
package com.vallezo.maximo.notify.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import psdi.mbo.MboRemote;

@XmlRootElement(name="resourcelist", namespace="http://www.vallezo.com/maximo/notify")
public class ProfileResourceList 
{
	private ArrayList<ProfileResourceListValue> values = new ArrayList<ProfileResourceListValue>();

	@XmlElementWrapper(name="resources", namespace="http://www.vallezo.com/maximo/notify")
    @XmlElement(name="resource", namespace="http://www.vallezo.com/maximo/notify")
	public ArrayList<ProfileResourceListValue> getValues() {
		return values;
	}

	public void setValues(ArrayList<ProfileResourceListValue> values) {
		this.values = values;
	}
	
	public void addResource(ProfileResourceListValue value)
	{
		// The list starts non-null, but setValues can replace it with null, so each add recreates
		// it when needed.
		if(values == null)
		{
			values = new ArrayList<ProfileResourceListValue>();
		}
		
		values.add(value);
		
	}
	
	public void addResource(MboRemote mbo)
	{
		if(values == null)
		{
			values = new ArrayList<ProfileResourceListValue>();
		}
		
		values.add(new ProfileResourceListValue(mbo));
		
	}
}
