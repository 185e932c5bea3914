/*
 * Holds the dictionary metadata of one attribute as JAXB elements, written in the propOrder
 * sequence. Only name has a setter; the other six values are fixed by the seven-argument
 * constructor, and JAXB builds instances through the private no-arg one. Equality and hashing
 * depend on name alone, so two instances with the same name but different lengths or types count
 * as the same attribute in a set.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Metadata of one profile attribute, read from the data dictionary.
 */
@XmlRootElement(name = "attribute", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = { "name", "length", "type", "scale", "remarks", "required", "canEdit" }, namespace = "http://www.vallezo.com/maximo/notify")
public class ProfileAttribute {

	private String name = null;
	private int length;
	private String type = null;
	private int scale;
	private String remarks = null;
	private boolean required;
	private boolean canEdit;

	/**
	 * Private no-arg constructor, used only by JAXB.
	 */
	private ProfileAttribute() {
	}

	// Stores each argument as given with no checks, so a null type or remarks, or a negative
	// length, passes through to the XML unchanged.
	public ProfileAttribute(String name, int length, String type, int scale, String remarks, boolean required, boolean canEdit) {
		this.name = name;
		this.length = length;
		this.type = type;
		this.scale = scale;
		this.remarks = remarks;
		this.required = required;
		this.canEdit = canEdit;
	}

	@XmlElement(name = "name", namespace = "http://www.vallezo.com/maximo/notify")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = "length", namespace = "http://www.vallezo.com/maximo/notify")
	public int getLength() {
		return length;
	}

	@XmlElement(name = "type", namespace = "http://www.vallezo.com/maximo/notify")
	public String getType() {
		return type;
	}

	@XmlElement(name = "scale", namespace = "http://www.vallezo.com/maximo/notify")
	public int getScale() {
		return scale;
	}

	@XmlElement(name = "remarks", namespace = "http://www.vallezo.com/maximo/notify")
	public String getRemarks() {
		return remarks;
	}

	@XmlElement(name = "required", namespace = "http://www.vallezo.com/maximo/notify")
	public boolean isRequired() {
		return required;
	}

	@XmlElement(name = "canedit", namespace = "http://www.vallezo.com/maximo/notify")
	public boolean isCanEdit() {
		return canEdit;
	}

	/**
	 * Equality compares name only, like ProfileObject. A null name is never equal to anything.
	 */
	@Override
	public boolean equals(Object object) {
		if (object instanceof ProfileAttribute) {
			ProfileAttribute other = (ProfileAttribute) object;
			// Checking the other name for null first keeps equals from throwing. For example,
			// names "DESC" and "DESC" give true, while a null name on the other side gives false
			// before equals is called.
			return other.getName() != null && other.getName().equals(name);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// A null name hashes to 0. This stays consistent with equals, which only matches two equal
		// non-null names.
		return name == null ? 0 : name.hashCode();
	}
}
