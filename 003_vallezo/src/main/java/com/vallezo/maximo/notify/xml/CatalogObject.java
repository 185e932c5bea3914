/*
 * Represents one Maximo record in a catalog. It holds its unique record id, a sequence number and
 * a list of CatalogAttribute values, or else it is a deletion marker with no attributes. The
 * static factories select the case: create uses sequence 0, existing takes the sequence the caller
 * supplies, and deleted only records the id. Attributes are added through addAttribute, which
 * creates the list when it is first needed and skips any attribute whose value is null.
 */
package com.vallezo.maximo.notify.xml;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

@XmlRootElement(name = "object", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = { "attributes" }, namespace = "http://www.vallezo.com/maximo/notify")
public class CatalogObject implements Serializable {

	private static final long serialVersionUID = 8387116206610712412L;
	private List<CatalogAttribute> attributes = null;
	private boolean deleted = false;
	// The value -1 means "not set". It remains only on instances built with the no-argument
	// constructor and never given a value.
	private long recordId = -1;
	private long seqeunce = -1;

	public CatalogObject() {
	}

	// The record id comes from the record's unique id value. One CatalogAttribute is built for
	// each name, in array order, so the XML attribute order follows the order of the names passed
	// in.
	public CatalogObject(MboRemote object, String[] attributes, long seqeunce, String langCode )
			throws RemoteException, MXException {

		this.recordId = object.getUniqueIDValue();
		this.seqeunce = seqeunce;

		for( String attribute : attributes ) {
			this.addAttribute( new CatalogAttribute(attribute, object, langCode));
		}
	}

	public static @NotNull CatalogObject create(@NotNull MboRemote mbo, @NotNull String[] attributes, String langCode )
			throws RemoteException, MXException {
		return new CatalogObject(mbo, attributes, 0L, langCode);
	}

	public static @NotNull CatalogObject existing(@NotNull MboRemote mbo, @NotNull String[] attributes, long sequence, String langCode )
			throws RemoteException, MXException {
		return new CatalogObject(mbo, attributes, sequence, langCode);
	}

	// A deletion marker has no attributes. The list stays null and no attribute elements are
	// written; only the deleted, recordid and sequence attributes are.
	public static @NotNull CatalogObject deleted(long recordId, long sequence) {
		return new CatalogObject(recordId, true, sequence);
	}

	public CatalogObject( long recordId, boolean deleted, long sequence) {
		this.deleted = deleted;
		this.recordId = recordId;
		this.seqeunce = sequence;
	}

    @XmlElement(name = "attribute", namespace = "http://www.vallezo.com/maximo/notify")
	public List<CatalogAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<CatalogAttribute> attributes) {
		this.attributes = attributes;
	}

	// The list is created lazily here, which is why getAttributes returns null until the first
	// call. Null-valued attributes, such as those for null Maximo fields, are not stored, so an
	// object whose attributes are all null ends up with an empty list.
	public void addAttribute( CatalogAttribute attribute) {
		if ( this.attributes == null ) {
			this.attributes = new LinkedList<CatalogAttribute>();
		}
		if (attribute.getValue() != null) {
			this.attributes.add(attribute);
		}
	}

	@XmlAttribute(name = "deleted")
	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	@XmlAttribute(name = "recordid")
	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	// The sequence number is what CatalogObjects and CatalogStream compare when they work out the
	// highest and lowest sequence of a block.
	@XmlAttribute(name = "sequence")
	public long getSeqeunce() {
		return seqeunce;
	}

	public void setSeqeunce(long seqeunce) {
		this.seqeunce = seqeunce;
	}

}
