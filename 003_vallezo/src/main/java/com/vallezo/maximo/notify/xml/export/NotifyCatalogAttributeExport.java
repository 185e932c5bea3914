/*
 * Describes one catalog attribute for JAXB as its name plus three flags: whether it shows in the
 * catalog, whether it shows in the filter, and whether it can be edited. The elements are written
 * in the order fixed by propOrder. The catalog export builds these from explicit add calls and
 * also from bare attribute names it finds in its mixed list.
 */
package com.vallezo.maximo.notify.xml.export;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "attribute", namespace = "http://www.vendor.example/maximo/notify")
@XmlType(propOrder = { "attributeName", "inCatalog", "inFilter", "canEdit" }, namespace = "http://www.vendor.example/maximo/notify")
public class NotifyCatalogAttributeExport {

    private String attributeName = null;

    // inCatalog and inFilter default to true and canEdit to false. These are the same values the
    // catalog export passes when it upgrades a bare name, so a no-argument instance and an
    // upgraded one differ only in their name.
    private boolean inCatalog = true;

    private boolean inFilter = true;

    private boolean canEdit = false;

    public NotifyCatalogAttributeExport() {
    }

    public NotifyCatalogAttributeExport(String attributeName, boolean inCatalog, boolean inFilter, boolean canEdit) {
        this.attributeName = attributeName;
        this.inCatalog = inCatalog;
        this.inFilter = inFilter;
        this.canEdit = canEdit;
    }

    @XmlElement(name = "attributename", namespace = "http://www.vendor.example/maximo/notify")
    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    @XmlElement(name = "inCatalog", namespace = "http://www.vendor.example/maximo/notify")
    public boolean isInCatalog() {
        return inCatalog;
    }

    public void setInCatalog(boolean inCatalog) {
        this.inCatalog = inCatalog;
    }

    @XmlElement(name = "inFilter", namespace = "http://www.vendor.example/maximo/notify")
    public boolean isInFilter() {
        return inFilter;
    }

    public void setInFilter(boolean inFilter) {
        this.inFilter = inFilter;
    }

    @XmlElement(name = "canEdit", namespace = "http://www.vendor.example/maximo/notify")
    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }
}
