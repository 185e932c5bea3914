/*
 * JAXB mapping of a group element with a name, a description and a list of option names. These are
 * written in the propOrder sequence declared on the type.
 */
package com.vallezo.maximo.notify.xml.export

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "group", namespace = "http://www.notify-vendor.example/maximo/notify")
@XmlType(propOrder = ["groupName", "description", "groupOptions"], namespace = "http://www.notify-vendor.example/maximo/notify")
class NotifyGroupExport {

    @get:XmlElement(name = "groupname", namespace = "http://www.notify-vendor.example/maximo/notify")
    var groupName: String? = null

    @get:XmlElement(name = "description", namespace = "http://www.notify-vendor.example/maximo/notify")
    var description: String? = null

    /**
     * Each entry becomes a groupoptionname element inside one groupoptions wrapper. The list
     * starts empty rather than null.
     */
    @get:XmlElementWrapper(name = "groupoptions", namespace = "http://www.notify-vendor.example/maximo/notify")
    @get:XmlElement(name = "groupoptionname", namespace = "http://www.notify-vendor.example/maximo/notify")
    var groupOptions: MutableList<String> = mutableListOf()

    /**
     * Appends without checking for duplicates, so a name added twice is written twice.
     */
    fun addGroupOption(optionName: String) {
        groupOptions.add(optionName)
    }

}
