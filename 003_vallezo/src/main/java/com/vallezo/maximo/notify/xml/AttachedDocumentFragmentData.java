/*
 * Fields have no setters, so the public constructor sets every value and JAXB writes them through
 * the annotated getters when the piece is serialized.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The Base64 data of an attached document piece, with its offset and length as attributes.
 */
@XmlType(namespace = "http://www.vallezo.com/maximo/notify")
public class AttachedDocumentFragmentData {

	private String data = null;
	private long offset;
	private long length;

	/**
	 * JAXB needs a no-argument constructor on a bound class, and it may be private.
	 */
	private AttachedDocumentFragmentData() {
	}

	public AttachedDocumentFragmentData(String data, long offset, long length) {
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	@XmlValue
	public String getData() {
		return data;
	}

	@XmlAttribute(name = "offset")
	public long getOffset() {
		return offset;
	}

	@XmlAttribute(name = "length")
	public long getLength() {
		return length;
	}
}
