/**
 * Declares the notify namespace as the package's unprefixed default and qualifies elements in it
 * by default.
 */
@XmlSchema(xmlns = @XmlNs(prefix = "", namespaceURI = "http://www.vallezo.com/maximo/notify"), elementFormDefault = XmlNsForm.QUALIFIED)
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
