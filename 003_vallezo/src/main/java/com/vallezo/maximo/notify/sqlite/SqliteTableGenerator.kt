/*
 * Builds the SQLite schema and the insert statement for catalog data. createCatalogTable makes the
 * fixed catalog_table, and createTableForCatalog makes one table per catalog with three fixed
 * columns plus one column per attribute mapping, or two when the attribute is not static.
 * generateSqlStatement prepares the matching insert and writes each mapping's columnIndex, which
 * the bind helpers in SqliteHelper then use, so it has to run before any value is bound. Each
 * create method opens and closes its own connection.
 */
package com.vallezo.maximo.notify.sqlite

import com.vallezo.maximo.notify.util.ConnectionCloseableWrapper
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.StatementCloseableWrapper
import java.io.File
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.SQLException

object SqliteTableGenerator {

    fun createCatalogTable(dbFile: File) {

        val connection = openConnection(dbFile)

        // use closes the connection wrapper when the block ends, even if the statement throws.
        ConnectionCloseableWrapper(connection).use {
            val statement = connection.createStatement()

            StatementCloseableWrapper(statement).use {
                // A plain CREATE TABLE without IF NOT EXISTS, so running it on a file that already
                // has catalog_table raises SQLException.
                statement.execute(
                    """CREATE TABLE "catalog_table" ("client_id" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
                              "count" INTEGER NULL, 
                              "device_id" INTEGER NOT NULL, 
                              "is_more_record" INTEGER NULL CHECK ("is_more_record" IN (0, 1)), 
                              "last_update_date" TEXT NULL, 
                              "name" TEXT NOT NULL, 
                              "notification_name" TEXT NOT NULL, 
                              "partition" TEXT NULL, 
                              "position" INTEGER NOT NULL, 
                              "update_sequence" INTEGER NOT NULL)"""
                )
            }
        }

    }


    fun createTableForCatalog(dbFile: File, catalogName: String, catalogMappings: Map<String, AttributeMapping>) {

        val connection = openConnection(dbFile)

        ConnectionCloseableWrapper(connection).use {

            // CLIENT_ID is the text primary key and DELETED a 0/1 flag; these and RECORD_ID are
            // the fixed columns that the insert fills first.
            val sb = StringBuilder(
                """
            CREATE TABLE "$catalogName" (CLIENT_ID TEXT NOT NULL PRIMARY KEY, 
                DELETED INTEGER NOT NULL CHECK (DELETED IN (0, 1)), 
                RECORD_ID INTEGER NULL 
        """.trimIndent()
            )

            for (attribute in catalogMappings.values) {
                // An attribute's required flag becomes NOT NULL on both its column and its max
                // column.
                val required = if (attribute.required) {
                    "NOT NULL"
                } else {
                    "NULL"
                }

                // STRING and DATE become TEXT (dates arrive as ISO text from bindDate), YORN and
                // INTEGER become INTEGER, DECIMAL becomes NUMERIC and BLOB becomes BLOB; a type
                // with no branch adds no column.
                when (attribute.dataType) {
                    DataTypes.STRING -> {
                        sb.append(", ${attribute.columnName} TEXT $required")
                        if (!attribute.static) {
                            sb.append(", ${attribute.maxColumnName} TEXT $required")
                        }
                    }
                    DataTypes.YORN -> {
                        sb.append(", ${attribute.columnName} INTEGER $required CHECK (\"${attribute.columnName}\" in (null, 0, 1))")
                        if (!attribute.static) {
                            sb.append(", ${attribute.maxColumnName} INTEGER $required CHECK (\"${attribute.maxColumnName}\" in (null, 0, 1))")
                        }
                    }
                    DataTypes.DATE -> {
                        sb.append(", ${attribute.columnName} TEXT $required")
                        if (!attribute.static) {
                            sb.append(", ${attribute.maxColumnName} TEXT $required")
                        }
                    }
                    DataTypes.INTEGER -> {
                        sb.append(", ${attribute.columnName} INTEGER $required")
                        if (!attribute.static) {
                            sb.append(", ${attribute.maxColumnName} INTEGER $required")
                        }
                    }
                    DataTypes.DECIMAL -> {
                        sb.append(", ${attribute.columnName} NUMERIC $required")
                        if (!attribute.static) {
                            sb.append(", ${attribute.maxColumnName} NUMERIC $required")
                        }
                    }
                    DataTypes.BLOB -> {
                        sb.append(", ${attribute.columnName} BLOB $required")
                        if (!attribute.static) {
                            sb.append(", ${attribute.maxColumnName} BLOB $required")
                        }
                    }
                    else -> {
                        //do nothing...
                    }
                }
            }

            sb.append(")")

            val statement = connection.createStatement()
            StatementCloseableWrapper(statement).use {
                try {
                    statement.execute(sb.toString())
                } catch (e: SQLException) {
                    // Logs the whole generated DDL with the catalog name before rethrowing, so a
                    // bad column definition can be traced.
                    NotifyConstants.INFORMER_CRQP_LOGGER.error("Error creating catalog database.  ${e.message}. Catalog $catalogName.  $sb")
                    throw e
                }
            }
        }
    }

    fun generateSqlStatement(
            connection: Connection,
            catalogName: String,
            mappings: Map<String, AttributeMapping>
    ): PreparedStatement {
        val columnNameSql = java.lang.StringBuilder()
        val columnValueSql = java.lang.StringBuilder()

        // deleted is written as the literal 0 rather than a parameter, so parameters 1 and 2 are
        // client_id and record_id and attribute parameters start at 3.
        columnNameSql.append("(client_id, deleted, record_id")
        columnValueSql.append("(?, 0, ?")

        var index = 3
        // columnIndex is stored on the mapping objects themselves, so binding has to use these
        // same AttributeMapping instances, in this map's iteration order.
        for (attribute in mappings.entries) {
            // Worked example: a static A followed by a non-static B gives A index 3, B index 4 and
            // B's max column 5, which matches the binders writing to columnIndex and columnIndex +
            // 1.
            attribute.value.columnIndex = index
            columnNameSql.append(", ${attribute.value.columnName}")
            columnValueSql.append(", ?")
            index++

            if (!attribute.value.static) {
                columnNameSql.append(", ${attribute.value.maxColumnName}")
                columnValueSql.append(", ?")
                index++
            }
        }

        columnNameSql.append(")")
        columnValueSql.append(")")

        // For that example the SQL reads insert into the catalog (client_id, deleted, record_id,
        // A, B, B's max column) values (?, 0, ?, ?, ?, ?).
        val sql = "insert into ${catalogName} ${columnNameSql} values $columnValueSql"

        // The prepared statement is returned open, and the caller owns it and closes it.
        return connection.prepareStatement(sql)
    }
}
