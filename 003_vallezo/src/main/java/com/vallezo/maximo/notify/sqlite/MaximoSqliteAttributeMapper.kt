/*
 * Builds one AttributeMapping per catalog attribute flagged INCATALOG, keyed by the original
 * Maximo attribute name. Each mapping gets a sqlite column name, a prefixed target name, a
 * DataTypes value chosen from the Maximo attribute type, a required flag and a static flag.
 */
package com.vallezo.maximo.notify.sqlite

import com.vallezo.maximo.util.MboSetIterator
import psdi.mbo.MboRemote
import psdi.server.MXServer

object MaximoSqliteAttributeMapper {
    private const val PREFIX = "SRV_"

    fun createCatalogMappings(catalog: MboRemote): Map<String,AttributeMapping>{
        val attributes = catalog.getMboSet("CATALOGATTRIBUTES")
        val returnMap = mutableMapOf<String,AttributeMapping>()
        MboSetIterator<MboRemote>(attributes).forEach{ value ->
            with(value){
                if(value.getBoolean("INCATALOG")){
                    val maximoName = value.getString("ATTRIBUTENAME")
                    // Dots are not kept in column names, so "ASSET.LOCATION" becomes
                    // "ASSET_LOCATION" and then "SRV_ASSET_LOCATION".
                    val sqliteName = maximoName.replace(".","_")
                    val targetDbName = PREFIX + sqliteName
                    val maxDataType = value.getString("ATTRIBUTETYPE")
                    // Dotted names are never required; other names ask the data dictionary for the
                    // catalog's object, and an attribute it does not know counts as not required.
                    val isRequired = when(maximoName.contains(".") ){
                        true ->  false
                        else -> {
                            MXServer.getMXServer().maximoDD.getMboSetInfo(catalog.getString("OBJECTNAME"))
                                .getAttribute(maximoName)?.isRequired ?: false
                        }
                    }

                    // A mapping is static when its attribute cannot be edited.
                    returnMap[maximoName] = AttributeMapping(sqliteName,targetDbName,
                        when(maxDataType){
                            "ALN","CLOB","LOWER","UPPER" -> DataTypes.STRING
                            "BLOB" -> DataTypes.BLOB
                            "INTEGER","SMALLINT","BIGINT" -> DataTypes.INTEGER
                            "DECIMAL","DURATION","FLOAT","AMOUNT" -> DataTypes.DECIMAL
                            "YORN" -> DataTypes.YORN
                            "DATE","DATETIME","TIME" -> DataTypes.DATE
                            else -> DataTypes.STRING //Defaulting to string
                        },isRequired,!value.getBoolean("CANEDIT")
                    )
                }
            }
        }
        // The map is empty when no attribute is flagged INCATALOG.
        return returnMap
    }
}
