/**
 * Puts this package's JAXB types in one unprefixed XML namespace, with elements qualified by
 * default.
 */
@XmlSchema(xmlns = @XmlNs(prefix = "", namespaceURI = "http://www.vendor.example/maximo/notify"), elementFormDefault = XmlNsForm.QUALIFIED)
package com.vallezo.maximo.notify.configure;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
