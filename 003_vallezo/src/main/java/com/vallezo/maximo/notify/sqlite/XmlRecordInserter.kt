/*
 * Turns one catalog data record into a row of a prepared insert. It skips records that are out of
 * scope or whose XML root is marked deleted. It then parses the XML, binds a fresh UUID and the
 * record id, and binds each child element's text under the type its mapping names. Every mapped
 * attribute the XML did not supply is then bound as null, so each execute sees a value for every
 * mapped column.
 */
package com.vallezo.maximo.notify.sqlite

import com.vallezo.maximo.notify.util.codec.Base64
import java.io.StringReader
import java.sql.PreparedStatement
import java.util.Date
import java.util.UUID
import org.jdom.Element
import org.jdom.input.SAXBuilder
import psdi.mbo.MboRemote

class XmlRecordInserter(
    catalog: MboRemote,
    statement: PreparedStatement,
    attributes: Map<String, AttributeMapping>,
) : SqliteRecordInserter(catalog, statement, attributes) {

    private val builder: SAXBuilder = SAXBuilder()

    override fun insert(isCatalogData: MboRemote) {
        // Starts with every mapped column; each one the XML binds is removed, leaving only those
        // to null out afterwards.
        val nulls = mutableSetOf<String>()
        nulls.addAll(attributes.keys)

        //Verify here to prevent unnecessary XML Parsing
        if (!isCatalogData.getBoolean("INSCOPE"))
            return

        val doc = builder.build(StringReader(isCatalogData.getString("XML")))

        // The root must carry a deleted attribute; only the text true, in any case, skips the
        // record.
        if (doc.rootElement.getAttribute("deleted").value.toBoolean()) {
            return
        }

        statement.setString(1, UUID.randomUUID().toString())
        statement.setLong(2, isCatalogData.getLong("RECORDID"))

        for (element in doc.rootElement.children) {
            element as Element
            val columnName = element.getAttribute("name").value
            // An element whose name has no mapping throws here rather than being skipped.
            val attribute = this.attributes[columnName]!!

            when (attribute.dataType) {
                DataTypes.STRING -> bindString(statement, attribute, element.value)
                // Text that does not parse as the mapped numeric type throws before the statement
                // is executed.
                DataTypes.INTEGER -> bindLong(statement, attribute, element.value.toLong())
                DataTypes.DATE -> bindDate(statement, attribute, element.value)
                DataTypes.YORN -> bindYORN(statement, attribute, element.value.toInt())
                DataTypes.DECIMAL -> bindDecimal(statement, attribute, element.value.toDouble())
                DataTypes.BLOB -> bindBlob(statement, attribute, Base64.decodeBase64(element.value))
                else -> { }
            }

            nulls.remove(columnName)
        }

        //Manually NULL out any remaining values not already set
        for (columnName in nulls) {

            val attribute = this.attributes[columnName]!!
            when (attribute.dataType) {
                DataTypes.STRING -> bindString(statement, attribute, null)
                DataTypes.INTEGER -> bindLong(statement, attribute, null)
                DataTypes.DATE -> bindDate(statement, attribute, null as Date?)
                DataTypes.YORN -> bindYORN(statement, attribute, null)
                DataTypes.DECIMAL -> bindDecimal(statement, attribute, null)
                DataTypes.BLOB -> bindBlob(statement, attribute, null)
                else -> { }
            }
        }

        statement.execute()
    } //end insert

}
