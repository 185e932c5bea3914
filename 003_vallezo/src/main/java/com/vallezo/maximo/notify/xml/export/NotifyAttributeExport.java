/*
 * Carries one attribute name and an edit flag between Java and XML. JAXB marshals it as an
 * attribute element whose attributename and canedit children come from the annotated getters, in
 * the order fixed by propOrder.
 */
package com.vallezo.maximo.notify.xml.export;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "attribute", namespace = "http://www.vendor.example/maximo/notify")
@XmlType(propOrder = { "attributeName", "canEdit" }, namespace = "http://www.vendor.example/maximo/notify")
public class NotifyAttributeExport {

    private String attributeName = null;

    // Defaults to false, so the name-only constructor and the no-argument constructor both yield
    // an entry that cannot be edited.
    private boolean canEdit = false;

    public NotifyAttributeExport() {
    }

    public NotifyAttributeExport(String attributeName) {
        this.attributeName = attributeName;
    }

    public NotifyAttributeExport(String attributeName, boolean canEdit) {
        this.attributeName = attributeName;
        this.canEdit = canEdit;
    }

    // These element names are all lower case, unlike the camel-case canEdit written by the catalog
    // attribute type, so XML for the two types is not interchangeable.
    @XmlElement(name = "attributename", namespace = "http://www.vendor.example/maximo/notify")
    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    @XmlElement(name = "canedit", namespace = "http://www.vendor.example/maximo/notify")
    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }
}
