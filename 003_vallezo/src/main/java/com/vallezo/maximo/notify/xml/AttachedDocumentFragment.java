/*
 * Represents one fragment of an attached document for XML transfer. The fragment id and the full
 * document size are written as unqualified attributes (id, docsize). The fragment's payload,
 * together with its offset and length inside the document, is wrapped in a nested data element.
 * The convenience constructor builds that nested object, and the setters let JAXB fill it when
 * reading XML.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "attacheddocumentfragment", namespace = "http://www.vallezo.com/maximo/notify")
public class AttachedDocumentFragment {

	private long id;
	private AttachedDocumentFragmentData data = null;
	private long size;

	public AttachedDocumentFragment() {
	}

	/**
	 * The offset, length and payload string are passed into a new AttachedDocumentFragmentData, so
	 * only the id and size are stored directly on this object.
	 */
	public AttachedDocumentFragment(long id, long size, long offset, long length, String data) {
		this.id = id;
        this.data = new AttachedDocumentFragmentData(data, offset, length );
		this.size = size;
	}

	@XmlAttribute(name = "id")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}


	@XmlElement(name = "data", namespace = "http://www.vallezo.com/maximo/notify")
	public AttachedDocumentFragmentData getData() {
		return data;
	}

	public void setData(AttachedDocumentFragmentData data) {
		this.data = data;
	}

	@XmlAttribute(name = "docsize")
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

}
