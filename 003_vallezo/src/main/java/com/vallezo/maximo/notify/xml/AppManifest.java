/*
 * Binds a manifest XML document to a bean through JAXB, with every element in one shared
 * namespace. The propOrder fixes the order of the six elements when the bean is written out, and
 * any element missing on reading leaves its field at its initial value.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The manifest.xml of an uploaded application archive: name, version number and name, bundle id,
 * description and title.
 */
@XmlRootElement(name = "manifest", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = { "name", "version", "versionname", "bundle", "description", "title" }, namespace = "http://www.vallezo.com/maximo/notify")
public class AppManifest {

	private String name = null;
	// A primitive int, so a missing version element leaves 0 rather than null, unlike the string
	// fields.
	private int version;
	private String versionname = null;
	private String bundle = null;
	private String description = null;
	private String title = null;

	// JAXB needs this no-argument constructor to create the bean when unmarshalling.
	public AppManifest() {
	}

	// The mappings sit on the getters, so JAXB binds each element through a getter and its
	// matching setter.
	@XmlElement(name = "name", namespace = "http://www.vallezo.com/maximo/notify")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = "version", namespace = "http://www.vallezo.com/maximo/notify")
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@XmlElement(name = "versionname", namespace = "http://www.vallezo.com/maximo/notify")
	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	@XmlElement(name = "bundle", namespace = "http://www.vallezo.com/maximo/notify")
	public String getBundle() {
		return bundle;
	}

	public void setBundle(String bundle) {
		this.bundle = bundle;
	}

	@XmlElement(name = "description", namespace = "http://www.vallezo.com/maximo/notify")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@XmlElement(name = "title", namespace = "http://www.vallezo.com/maximo/notify")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
