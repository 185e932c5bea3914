/**
 * Makes the notify namespace the unprefixed default for this package and qualifies every element
 * with it.
 */
@XmlSchema(xmlns = @XmlNs(prefix = "", namespaceURI = "http://www.vallezo.com/maximo/notify"), elementFormDefault = XmlNsForm.QUALIFIED)
package com.vallezo.maximo.notify.xml.export;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
