/*
 * Maps one application name to and from XML as an application element with a single app child,
 * which JAXB reads and writes through the annotated getter and its setter.
 */
package com.vallezo.maximo.notify.xml.export;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

// XML Objects
@XmlRootElement(name = "application", namespace = "http://www.vendor.example/maximo/notify")
@XmlType(propOrder = { "app" }, namespace = "http://www.vendor.example/maximo/notify")
public class NotifyAssociatedApplicationExport {

    private String app;

    // JAXB needs this no-argument constructor to create instances when it unmarshals.
    public NotifyAssociatedApplicationExport() {
    }

    public NotifyAssociatedApplicationExport(String app) {
        this.app = app;
    }

    @XmlElement(name = "app", namespace = "http://www.vendor.example/maximo/notify")
    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }
}
