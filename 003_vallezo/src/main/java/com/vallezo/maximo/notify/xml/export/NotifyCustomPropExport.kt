/*
 * JAXB mapping of a customprop element that carries only a name child. It has the same element
 * name and namespace as UserProfileCustomProp but has no value.
 */
package com.vallezo.maximo.notify.xml.export

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "customprop", namespace = "http://www.notify-vendor.example/maximo/notify")
@XmlType(propOrder = ["name"], namespace = "http://www.notify-vendor.example/maximo/notify")
class NotifyCustomPropExport {

    @get:XmlElement(name = "name", namespace = "http://www.notify-vendor.example/maximo/notify")
    var name: String? = null

}
