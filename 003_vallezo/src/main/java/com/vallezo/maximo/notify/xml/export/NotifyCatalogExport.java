/*
 * Holds the exportable definition of one notification catalog as a JAXB bean: scalar settings, a
 * list of attribute entries and a list of catalog listeners, written as a catalog element in
 * propOrder sequence. JAXB leaves out null strings and always writes primitive flags and counts.
 * Attribute entries may be bare names or NotifyCatalogAttributeExport definitions. Each call to
 * getAttributes, including the marshaller's read, turns bare names into definitions with default
 * flags. Both list getters create an empty list when none exists, so they never return null.
 */
package com.vallezo.maximo.notify.xml.export;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;

// XML Objects
@XmlRootElement(name = "catalog", namespace = "http://www.vendor.example/maximo/notify")
@XmlType(propOrder = { "catalog", "description", "preload", "pagesize", "threshold", "whereClause", "objectName", "ischild",
                       "parent", "prefix", "conditionName", "conditionClass", "conditionExpr", "partitionType",
                       "partitionerClass", "partitionByAttr", "attributes", "strategy", "dispatch", "listeners" }, namespace = "http://www.vendor.example/maximo/notify")
public class NotifyCatalogExport {

    // Each property exposed by an annotated getter must be named in propOrder. If a getter is
    // added without listing it there, JAXB rejects the class when its context is built.
    private String catalog = null;

    private String description = null;

    private String whereClause = null;

    private String objectName = null;

    private String conditionClass = null;

    private String conditionExpr = null;

    private String conditionName = null;

    private String partitionType = null;

    private String partitionerClass = null;

    private String partitionByAttr = null;

    // Like dispatch and ischild, this starts false when no setter is called. Primitive properties
    // are always marshalled, so the element appears even when it was never set.
    private boolean preload;

    // Zero is the unset default for both pagesize and threshold, and neither setter checks the
    // range.
    private int pagesize = 0;

    private int threshold = 0;

    private String strategy = null;

    private boolean dispatch;

    private boolean ischild;

    private String parent = null;

    private String prefix = null;

    // Mixed list of String names and NotifyCatalogAttributeExport definitions. It stays null until
    // it is first read, added to or set.
    private List<Object> attributes = null;

    // Null until getListeners, addListener or setListeners supplies a list.
    private List<NotifyCatalogListenerExport> listeners;

    @XmlElement(name = "catalog", namespace = "http://www.vendor.example/maximo/notify")
    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    @XmlElement(name = "description", namespace = "http://www.vendor.example/maximo/notify")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlElement(name = "whereclause", namespace = "http://www.vendor.example/maximo/notify")
    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    @XmlElement(name = "objectname", namespace = "http://www.vendor.example/maximo/notify")
    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    // Inside the attributes wrapper, a String entry maps to an attribute element and a
    // NotifyCatalogAttributeExport to a definition element, so reading XML can produce both kinds
    // in one list.
    @XmlElementWrapper(name = "attributes", namespace = "http://www.vendor.example/maximo/notify")
    @XmlElements({
        @XmlElement(name = "attribute", namespace = "http://www.vendor.example/maximo/notify", type = String.class),
        @XmlElement(name = "definition", namespace = "http://www.vendor.example/maximo/notify", type = NotifyCatalogAttributeExport.class) })
    @NotNull
    public List<Object> getAttributes() {
        // A null list, including one passed to setAttributes, is replaced with an empty ArrayList
        // so the caller can add to the result.
        if (attributes == null) {
            attributes = new ArrayList<Object>();
        }

        // replace plain attribute names with full attribute definitions
        ListIterator<Object> i = attributes.listIterator();
        // Each bare name is upgraded in place with inCatalog and inFilter true and canEdit false,
        // and positions are kept. For example, [NAME, def] becomes [def(NAME, true, true, false),
        // def]. The list must support ListIterator.set, or an UnsupportedOperationException
        // follows.
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof String) {
                i.set(new NotifyCatalogAttributeExport((String) o, true, true, false));
            }
        }

        // Returns the stored list itself, so changes made by the caller, or by the conversion
        // above, stay on this object.
        return attributes;
    }

    public void setAttributes(List<Object> attributes) {
        // Stores the caller's list without copying it. Later calls to getAttributes rewrite its
        // String entries in place.
        this.attributes = attributes;
    }

    // Appends a full definition with the given flags. A list created here is a LinkedList, while
    // getAttributes creates an ArrayList. Neither checks for a name that is already present.
    public void addAtrribute(String attribute, boolean inCatalog, boolean inFilter, boolean canEdit) {
        if (attributes == null) {
            attributes = new LinkedList<>();
        }

        attributes.add(new NotifyCatalogAttributeExport(attribute, inCatalog, inFilter, canEdit));
    }

    @XmlElementWrapper(name = "listeners", namespace = "http://www.vendor.example/maximo/notify")
    @XmlElement(name = "listener", namespace = "http://www.vendor.example/maximo/notify")
    @NotNull
    public List<NotifyCatalogListenerExport> getListeners() {
        // Creates the list on first use, so the wrapper element and callers always get a non-null
        // list that writes through to this object.
        if (listeners == null) {
            listeners = new ArrayList<NotifyCatalogListenerExport>();
        }
        return listeners;
    }

    public void setListeners(List<NotifyCatalogListenerExport> listeners) {
        this.listeners = listeners;
    }

    // Appends the listener as given, with no null or duplicate check.
    public void addListener(NotifyCatalogListenerExport listener) {
        if (listeners == null) {
            listeners = new LinkedList<NotifyCatalogListenerExport>();
        }

        listeners.add(listener);
    }

    @XmlElement(name = "preload", namespace = "http://www.vendor.example/maximo/notify")
    public boolean isPreload() {
        return preload;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    @XmlElement(name = "pagesize", namespace = "http://www.vendor.example/maximo/notify")
    public int getPagesize() {
        return pagesize;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    @XmlElement(name = "threshold", namespace = "http://www.vendor.example/maximo/notify")
    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    // The parent and prefix fields stay null unless they are set, and nothing here requires a
    // parent when ischild is true.
    @XmlElement(name = "ischild", namespace = "http://www.vendor.example/maximo/notify")
    public boolean isIschild() {
        return ischild;
    }

    public void setIschild(boolean ischild) {
        this.ischild = ischild;
    }

    @XmlElement(name = "parent", namespace = "http://www.vendor.example/maximo/notify")
    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    @XmlElement(name = "prefix", namespace = "http://www.vendor.example/maximo/notify")
    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    // The condition and partition elements use camel-case names, unlike the lower-case whereclause
    // and objectname elements. XML produced elsewhere must match each spelling exactly.
    @XmlElement(name = "conditionClass", namespace = "http://www.vendor.example/maximo/notify")
    public String getConditionClass() {
        return conditionClass;
    }

    public void setConditionClass(String conditionClass) {
        this.conditionClass = conditionClass;
    }

    @XmlElement(name = "conditionExpr", namespace = "http://www.vendor.example/maximo/notify")
    public String getConditionExpr() {
        return conditionExpr;
    }

    public void setConditionExpr(String conditionExpr) {
        this.conditionExpr = conditionExpr;
    }

    @XmlElement(name = "conditionName", namespace = "http://www.vendor.example/maximo/notify")
    public String getConditionName() {
        return conditionName;
    }

    public void setConditionName(String conditionName) {
        this.conditionName = conditionName;
    }

    @XmlElement(name = "partitionType", namespace = "http://www.vendor.example/maximo/notify")
    public String getPartitionType() {
        return partitionType;
    }

    public void setPartitionType(String partitionType) {
        this.partitionType = partitionType;
    }

    @XmlElement(name = "partitionerClass", namespace = "http://www.vendor.example/maximo/notify")
    public String getPartitionerClass() {
        return partitionerClass;
    }

    public void setPartitionerClass(String partitionerClass) {
        this.partitionerClass = partitionerClass;
    }

    @XmlElement(name = "partitionByAttr", namespace = "http://www.vendor.example/maximo/notify")
    public String getPartitionByAttr() {
        return partitionByAttr;
    }

    public void setPartitionByAttr(String partitionByAttr) {
        this.partitionByAttr = partitionByAttr;
    }

    // The strategy is kept as free text and is not validated before it is marshalled.
    @XmlElement(name = "strategy", namespace = "http://www.vendor.example/maximo/notify")
    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    @XmlElement(name = "dispatch", namespace = "http://www.vendor.example/maximo/notify")
    public boolean isDispatch() {
        return dispatch;
    }

    public void setDispatch(boolean dispatch) {
        this.dispatch = dispatch;
    }

}
