/*
 * Holds one page of catalog objects for a device, along with paging metadata (position, count,
 * page number, a more-records flag) and an optional SQLite delta database element. addObject keeps
 * the sequence attribute at the highest object sequence seen so far. getStartSequence and
 * getEndSequence instead rescan the current list each time they are called. The objects list is
 * never set to null by this class, so callers can iterate over it without a null check.
 */
package com.vallezo.maximo.notify.xml;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Container for a block of catalog objects.
 *
 */
@XmlRootElement(name = "catalog", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = { "objects", "database"}, namespace = "http://www.vallezo.com/maximo/notify")
public class CatalogObjects implements Serializable {
	
	private static final long serialVersionUID = 3186893958150394452L;
	private long deviceId = -1;
	private int position = -1;
	private int count = 0;
	private boolean hasMoreRecords = false;
	private String name = null;
	private String partition = null;
	// Starts at -1 and only goes up through addObject, unless it is overwritten directly with
	// setSequence.
	private long sequence = -1;

    /**
     * The current page number.
     */
    private int pageNumber = -1;

	private List<CatalogObject> objects = new LinkedList<CatalogObject>();

	/**
	 * The catalog delta database.
	 */
	private CatalogSQLiteDatabase database = null;

	@XmlAttribute(name = "name")
	public String getName() {
		return this.name;
	}

	public void setName(final String newName) {
		this.name = newName;
	}

    @XmlAttribute(name = "partition")
	public String getPartition() {
		return this.partition;
	}

	public void setPartition(final String partition) {
		this.partition = partition;
	}

	@XmlAttribute(name = "more")
	public boolean isHasMoreRecords() {
		return hasMoreRecords;
	}

	public void setHasMoreRecords(boolean hasMoreRecords) {
		this.hasMoreRecords = hasMoreRecords;
	}

	@XmlAttribute(name = "count")
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@XmlAttribute(name = "position")
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}

	@XmlAttribute(name = "deviceid")
	public long getDeviceId() {
		return this.deviceId;
	}

	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}

    @XmlElement(name = "object", namespace = "http://www.vallezo.com/maximo/notify")
	public List<CatalogObject> getObjects() {
		return objects;
	}

	// Passing null clears the current list in place rather than storing null. Passing a list
	// replaces the reference, and the sequence field is not recomputed.
	public void setObjects(List<CatalogObject> objects) {
		if ( objects == null ) {
			this.objects.clear();
		}
		else {
			this.objects = objects;
		}
	}

	// Null objects are ignored. For example, starting from -1 and adding objects with sequences 5
	// and then 3 leaves sequence at 5.
	public void addObject(final CatalogObject object) {
		if ( object != null ) {
			if ( object.getSeqeunce() > this.sequence ) {
				this.sequence = object.getSeqeunce();
			}
			this.objects.add(object);
		}
	}

	@XmlAttribute(name = "sequence")
	public long getSequence() {
		return this.sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	// Scans the list for its highest sequence. It returns -1 when the list is empty, and it does
	// not read the cached sequence field.
	public long getEndSequence() {
		long highest = -1;
		for ( final CatalogObject obj : this.objects ) {
			final long seqNum = obj.getSeqeunce();
			if ( seqNum > highest ) {
				highest = seqNum;
			}
		}

		return highest;
	}

	// While lowest is still negative, the next object's sequence replaces it. For example,
	// sequences 7, 4 and 9 give 4, and an empty list gives -1.
	public long getStartSequence() {
		long lowest = -1;
		for ( final CatalogObject obj : this.objects) {
			final long seqNum = obj.getSeqeunce();
			if ( seqNum < lowest || lowest < 0) {
				lowest = seqNum;
			}
		}

		return lowest;
	}

    /**
     * Return the page number for this block of records.
     * @return the page number
     */
    @XmlAttribute(name = "pagenumber")
    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Set the page number for this block of records.
     * @param pageNumber the page number
     */
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

	/**
	 * The catalog delta database. May be null.
	 * @return the db
	 */
	public CatalogSQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Set the catalog SQLite database for delta catalogs.
	 * @param database the SQLite database
	 */
	public void setDatabase(CatalogSQLiteDatabase database) {
		this.database = database;
	}



}
