/**
 * Binds every JAXB-mapped class in this package to one namespace, with qualified elements.
 */
@XmlSchema(namespace = "http://www.vendor.example/maximo/notify", elementFormDefault = XmlNsForm.QUALIFIED)
package com.vallezo.maximo.notify.push;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
