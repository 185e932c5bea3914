/*
 * Describes one catalog listener for JAXB export as an object name, a relationship and a where
 * clause, in the order fixed by propOrder. It can be filled from plain strings or copied from an
 * MboRemote record.
 */
package com.vallezo.maximo.notify.xml.export;

import java.rmi.RemoteException;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

// XML Objects
@XmlRootElement(name = "cataloglistener", namespace = "http://www.vendor.example/maximo/notify")
@XmlType(propOrder = { "objectName", "relationship", "whereClause" }, namespace = "http://www.vendor.example/maximo/notify")
public class NotifyCatalogListenerExport {

    private String objectName;

    private String relationship;

    private String whereClause;

    // JAXB needs this constructor for unmarshalling. It leaves all three fields null.
    public NotifyCatalogListenerExport() {
    }

    public NotifyCatalogListenerExport(String objectName, String relationship, String whereClause) {
        this.objectName = objectName;
        this.relationship = relationship;
        this.whereClause = whereClause;
    }

    public NotifyCatalogListenerExport(MboRemote mbo) throws RemoteException, MXException {
        // A null record, or one not based on ISCATALOGLISTENER, makes the constructor return early
        // with every field null instead of throwing. Callers therefore cannot tell a skipped
        // record from a default instance.
        if (mbo == null || !mbo.isBasedOn("ISCATALOGLISTENER")) {
            return;
        }

        // Each read goes through the remote record and may throw RemoteException or MXException,
        // which pass straight to the caller.
        this.objectName = mbo.getString("OBJECTNAME");
        this.relationship = mbo.getString("RELATIONSHIP");
        this.whereClause = mbo.getString("WHERECLAUSE");

    }

    @XmlElement(name = "objectname", namespace = "http://www.vendor.example/maximo/notify")
    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    @XmlElement(name = "relationship", namespace = "http://www.vendor.example/maximo/notify")
    public String getRelationship() {
        return relationship;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    @XmlElement(name = "whereclause", namespace = "http://www.vendor.example/maximo/notify")
    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

}
