/*
 * Streams catalog objects for a named catalog and partition in XML. The sequence attribute is not
 * stored; it is computed when read, as the highest object sequence, with a floor fixed at
 * construction. Because of the NONE access type, only the annotated getters reach the XML.
 */
package com.vallezo.maximo.notify.xml;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With NONE, only annotated members are bound. sequenceLowerBound, for example, is never written
 * directly and shows up only through getHighSeqNum.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "catalogstream", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = {"objects"}, namespace = "http://www.vallezo.com/maximo/notify")
public class CatalogStream implements Serializable {

    private static final long serialVersionUID = 3937861356457316472L;
    // Fixed when the object is built, and used as the starting value, or floor, for getHighSeqNum.
    private final long sequenceLowerBound;
    private String name = null;
    private String partition;
    private boolean more = false;
    private List<CatalogObject> objects = new LinkedList<CatalogObject>();

    public CatalogStream() {
        this(-1);
    }

    public CatalogStream(long sequenceLowerBound) {
        this.sequenceLowerBound = sequenceLowerBound;
    }

    @XmlAttribute(name = "partition")
    public String getPartition() {
        return this.partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }

    @XmlAttribute(name = "name")
    public String getName() {
        return this.name;
    }

    public void setName(String _name) {
        this.name = _name;
    }

    @XmlElement(name = "object", namespace = "http://www.vallezo.com/maximo/notify")
    public List<CatalogObject> getObjects() {
        return this.objects;
    }

    public void setObjects(List<CatalogObject> objects) {
        if (objects == null) {
            this.objects.clear();
        } else {
            this.objects = objects;
        }
    }

    // Unlike CatalogObjects.addObject, this method adds the argument unconditionally and keeps no
    // running sequence.
    public void addObject(CatalogObject object) {
        this.objects.add(object);
    }


    @XmlAttribute(name = "more")
    public boolean isMoreToFetch() {
        return this.more;
    }

    public void setMoreToFetch(boolean _more) {
        this.more = _more;
    }

    // Computed at marshal time. For example, with a lower bound of 10 and objects at 8 and 12 the
    // result is 12, with objects at 3 and 8 it is 10, and with no objects it is the bound itself.
    @XmlAttribute(name = "sequence")
    public long getHighSeqNum() {
        long highest = this.sequenceLowerBound;
        for (CatalogObject obj : this.objects) {
            final long seqNum = obj.getSeqeunce();
            if (seqNum > highest) {
                highest = seqNum;
            }
        }
        return highest;
    }

}
