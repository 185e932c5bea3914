/**
 * Makes the notify namespace the JAXB default for this package and qualifies local elements with
 * it.
 */
@XmlSchema(namespace = "http://www.vallezo.com/maximo/notify", elementFormDefault = XmlNsForm.QUALIFIED)
package com.vallezo.maximo.notify.commands;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
