/*
 * Field class for an attribute whose allowed values are the ALNDOMAIN entries of the SELFTESTTYPE
 * domain. When the value changes, action writes an endpoint for that type into the owning record's
 * URL field.
 */
package com.vallezo.maximo.notify.selftest

import psdi.mbo.MAXTableDomain
import psdi.mbo.MboValue
import psdi.server.MXServer
import psdi.util.MXApplicationException

class FldSelfTestType(mbv: MboValue): MAXTableDomain(mbv) {
    init {
        val thisAttr = mboValue.attributeName
        // Validation looks up the entered value among the SELFTESTTYPE rows.
        setRelationship("ALNDOMAIN", "domainid = 'SELFTESTTYPE' and value=:$thisAttr")
        setListCriteria("domainid = 'SELFTESTTYPE'")
        val keyAttributes = arrayOf("TYPE")
        val targetAttributes = arrayOf("VALUE")
        setKeyMap("ALNDOMAIN", keyAttributes, targetAttributes)
    }


    override fun action() {
        // Runs the table-domain handling first, so URL is set only after the inherited action has
        // finished.
        super.action()
        val optionString=mboValue.string
        when (optionString) {
            "MEAWEB" -> {
                val baseUrl = generateUrl("mxe.int.webappurl", "services/NOTIFY")
                getMboValue("URL").setValue(baseUrl)
            }
            "OSLC" -> {
                val baseUrl = generateUrl("mxe.oslc.webappurl", "service/notify")
                getMboValue("URL").setValue(baseUrl)
            }
            "DIRECT" -> {
                val baseUrl = ""
                getMboValue("URL").setValue(baseUrl)
            }
            else -> throw MXApplicationException("informer", "selftest.unknowntype", arrayOf(mboValue.string))
        }

    }

    private fun generateUrl(propertyName:String, path:String):String {
        val baseUrl = MXServer.getMXServer().getProperty(propertyName)
        return if (baseUrl.last() == '/') baseUrl + path else "$baseUrl/$path"
    }
}
