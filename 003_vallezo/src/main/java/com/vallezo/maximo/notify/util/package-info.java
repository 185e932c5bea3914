/**
 * Sets the XML namespace used by JAXB binding for this package's types, with qualified elements.
 */
@XmlSchema(namespace = "http://www.notify-vendor.example/maximo/notify", elementFormDefault = XmlNsForm.QUALIFIED)
package com.vallezo.maximo.notify.util;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
