/*
 * Describes a catalog delta delivered as an SQLite database resource instead of as inline objects.
 * Its XML form carries the device id, a sequence and a more-records flag as attributes, and the
 * ProfileResource as a namespaced child element. CatalogObjects can hold one of these in its
 * database element.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "catalogdatabase", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = { "resource" }, namespace = "http://www.vallezo.com/maximo/notify")
public class CatalogSQLiteDatabase {
	
	private long deviceId = -1;
	private long sequence = -1;
	 // The field is package-private, not public, so JAXB's default access binds it through the
	 // getResource/setResource pair as the resource element.
	 ProfileResource resource;

    /**
     * Whether more records remain to be fetched.
     */
    private boolean hasMoreRecords = false;

	public CatalogSQLiteDatabase() {
	}

	// The hasMoreRecords flag is not part of this constructor and stays false until
	// setHasMoreRecords is called.
	public CatalogSQLiteDatabase(long deviceId, long sequence, ProfileResource resource) {
		this.deviceId = deviceId;
		this.sequence = sequence;
		this.resource = resource;
	}

	@XmlAttribute(name = "deviceid")
	public long getDeviceId() {
		return this.deviceId;
	}

	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}

	@XmlAttribute(name = "sequence")
	public long getSequence() {
		return this.sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

    @XmlElement(name = "resource", namespace = "http://www.vallezo.com/maximo/notify")
	public ProfileResource getResource() {
		return this.resource;
	}

	public void setResource(ProfileResource resource) {
		this.resource = resource;
	}

    // The flag defaults to false, so the "more" attribute is written as false unless a caller sets
    // it.
    @XmlAttribute(name = "more")
    public boolean isHasMoreRecords() {
        return hasMoreRecords;
    }

    public void setHasMoreRecords(boolean hasMoreRecords) {
        this.hasMoreRecords = hasMoreRecords;
    }
}
