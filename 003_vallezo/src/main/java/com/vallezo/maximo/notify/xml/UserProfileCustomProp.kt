/*
 * JAXB mapping of a custom property name and value pair, bound to a customprop element whose
 * propname and propvalue children share one namespace.
 */
package com.vallezo.maximo.notify.xml

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement(name = "customprop", namespace = "http://www.notify-vendor.example/maximo/notify")
class UserProfileCustomProp {

    @get:XmlElement(name = "propname", namespace = "http://www.notify-vendor.example/maximo/notify")
    var propName: String? = null

    @get:XmlElement(name = "propvalue", namespace = "http://www.notify-vendor.example/maximo/notify")
    var propValue: String? = null

}
