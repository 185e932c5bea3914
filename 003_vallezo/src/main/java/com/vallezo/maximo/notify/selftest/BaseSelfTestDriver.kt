/*
 * Builds one JAXB unmarshaller for each driver instance from four package context paths.
 * Subclasses use it to turn an XML string into the object bound to its root element.
 */
package com.vallezo.maximo.notify.selftest

import java.io.StringReader

import javax.xml.bind.JAXBContext
import javax.xml.bind.Unmarshaller

/**
 * Base driver that deserializes XML responses with JAXB.
 */
abstract class BaseSelfTestDriver : SelfTestDriver {

    private val unmarshaller: Unmarshaller = run {
        val packages = listOf(
                "com.vallezo.maximo.notify",
                "com.vallezo.maximo.notify.commands",
                "com.vallezo.maximo.notify.util",
                "com.vallezo.maximo.notify.xml")
        // JAXBContext.newInstance takes the packages as one colon-separated context path.
        val jaxBContex = JAXBContext.newInstance(packages.joinToString(":"))

        jaxBContex.createUnmarshaller()
    }

    protected fun deserialize(xml: String): Any {
        return unmarshaller.unmarshal(StringReader(xml))
    }
}
