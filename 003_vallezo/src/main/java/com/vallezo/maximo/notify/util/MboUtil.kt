package com.vallezo.maximo.notify.util

import com.vallezo.maximo.notify.util.codec.Base64

import java.rmi.RemoteException

import psdi.mbo.MboRemote
import psdi.mbo.MboSetInfo
import psdi.mbo.MboValueInfo
import psdi.server.MXServer
import psdi.util.MXException

val MboSetInfo.uniqueColumnName: String
    get() = this.getAttribute(this.uniqueIDName).entityColumnName


@Throws(RemoteException::class, MXException::class)
fun getNaryMboValueInfo(objectName: String, attributeString: String):  MboValueInfo? {

    val maximoDD = MXServer.getMXServer().maximoDD

    var setInfo = maximoDD.getMboSetInfo(objectName)

    //
    // the Nary chain goes from left to right, ie, SR.HISTORY.HISTORYUID means SR to Ticket Object to Tickey History
    // so this means we walk down the chain until we get to the n+1 object.
    //
    val relations = attributeString.split(".")

    // Every element but the last is a relation name, and the last is the attribute. "A.B" follows
    // relation A and returns the info for B. A name without dots gives an empty range and is
    // looked up on objectName itself.
    IntRange(0, relations.size -2).forEach {
        // An unknown relation or destination yields null instead of throwing.
        val relationInfo = setInfo.getRelationInfo(relations.get(it)) ?: return null
        setInfo = maximoDD.getMboSetInfo(relationInfo.dest ?: return null ) ?: return null
    }


    return setInfo.getMboValueInfo(relations.last())

}


@Throws(RemoteException::class, MXException::class)
fun getNaryMboValueAsString( obj: MboRemote, attributeName: String ): String {
    // numeric codes are the Maximo attribute type values
    val naryAttributeValue =
            when( getNaryMboValueInfo(obj.name, attributeName)?.typeAsInt ){
                12 -> if (obj.getBoolean(attributeName)) NotifyConstants.TRUE else NotifyConstants.FALSE
                // Null dates become an empty string rather than being formatted.
                3, 4, 5 -> if ( obj.isNull(attributeName) ) "" else ISO8601Formatter.format( obj.getDate(attributeName) )
                6, 19, 7 -> obj.getLong(attributeName).toString()
                8 -> obj.getFloat(attributeName).toString()
                9, 10, 11 -> obj.getDouble(attributeName).toString()
                18 -> Base64.encodeBase64String( obj.getBytes(attributeName))
                else -> obj.getString(attributeName)
            }
    return naryAttributeValue
}
