/*
 * Describes a device for JAXB. The profile becomes an XML attribute on the deviceattributes root,
 * and each DeviceAttribute becomes an attribute element inside an attributes wrapper element.
 */
package com.vallezo.maximo.notify.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "deviceattributes", namespace = "http://www.vallezo.com/maximo/notify")
public class DeviceAttributes {

	private String profile = null;
	
	/**
	 * Starts as an empty list, so callers can add straight through getAttributes. setAttributes
	 * replaces the list and may leave it null.
	 */
	private ArrayList<DeviceAttribute> attributes = new ArrayList<DeviceAttribute>();

	public DeviceAttributes() {
	}

	@XmlAttribute(name = "profile")
	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	@XmlElementWrapper(name = "attributes", namespace = "http://www.vallezo.com/maximo/notify")
	@XmlElement(name = "attribute", namespace = "http://www.vallezo.com/maximo/notify")
	public ArrayList<DeviceAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(ArrayList<DeviceAttribute> attributes) {
		this.attributes = attributes;
	}
}
