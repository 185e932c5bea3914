/*
 * Wraps a list of PublicPersonAttr items as a personupdate document, marshalled as one attributes
 * element holding an attribute element per entry.
 */
package com.vallezo.maximo.notify.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="personupdate", namespace="http://www.vallezo.com/maximo/notify")
public class PublicPersonUpdate {

	ArrayList<PublicPersonAttr> attributes = new ArrayList<PublicPersonAttr>();
	
	
	/**
	 * Appends to the list, first recreating it if setAttributes was given null, so adding works
	 * after any setter call.
	 */
	public void addAttribetu(PublicPersonAttr attribute) {
		if(this.attributes == null) {
			this.attributes = new ArrayList<>();
		}
		this.attributes.add(attribute);
	}
	

	@XmlElementWrapper(name="attributes", namespace="http://www.vallezo.com/maximo/notify")
	@XmlElement(name="attribute", namespace="http://www.vallezo.com/maximo/notify")
	public ArrayList<PublicPersonAttr> getAttributes() {
		return attributes;
	}
	public void setAttributes(ArrayList<PublicPersonAttr> attributes) {
		this.attributes = attributes;
	}

} // end class
