/**
 * Puts every JAXB element in this package into one qualified namespace that has an empty prefix.
 */
@XmlSchema(xmlns = @XmlNs(prefix = "", namespaceURI = "http://www.vendor.example/maximo/notify"), elementFormDefault = XmlNsForm.QUALIFIED)
package com.vallezo.maximo.notify.security;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
