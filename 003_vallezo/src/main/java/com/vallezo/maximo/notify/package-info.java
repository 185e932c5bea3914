/**
 * Sets the JAXB XML namespace for this package and makes elements namespace-qualified by default.
 */
@XmlSchema(namespace = "http://vendor.example/maximo/notify", elementFormDefault = XmlNsForm.QUALIFIED)
package com.vallezo.maximo.notify;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
