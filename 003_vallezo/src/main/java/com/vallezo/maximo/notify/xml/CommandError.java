/*
 * Reports a command failure as a commanderror element. The profile is written as an attribute and
 * the GUID as the element's text content.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "commanderror", namespace = "http://www.vallezo.com/maximo/notify")
public class CommandError {

	private String profile;
	private String guid;
	
	/**
	 * The no-argument constructor exists only for JAXB. Code builds instances through the
	 * two-argument constructor.
	 */
	@SuppressWarnings("unused")
	private CommandError() {}
	
	public CommandError(final String profile, final String guid) {
		this.profile = profile;
		this.guid = guid;
	}

	@XmlAttribute(name = "profile")
	public String getProfile() {
		return profile;
	}

	private void setProfile(String profile) {
		this.profile = profile;
	}

	@XmlValue
	public String getGUID() {
		return guid;
	}

	private void setGUID(String guid) {
		this.guid = guid;
	}
	
}
