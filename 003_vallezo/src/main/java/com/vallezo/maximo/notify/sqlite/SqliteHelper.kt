/*
 * Binds Maximo attribute values onto a prepared SQLite insert and opens the SQLite connection used
 * for it. bindMboValue picks a typed binder from the mapping's data type and passes null when the
 * MboValue is null. Each binder writes to attribute.columnIndex and, for a non-static attribute,
 * also to the next index, which holds its max column. The binders rely on columnIndex having been
 * set by generateSqlStatement before they are called.
 */
package com.vallezo.maximo.notify.sqlite

import com.vallezo.maximo.notify.util.StatementCloseableWrapper
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.text.SimpleDateFormat
import java.util.Date
import psdi.mbo.MboValue

/**
 * Reads the value in the Java type the chosen binder takes, so a DECIMAL is read as double and a
 * YORN as int.
 */
fun bindMboValue(
    statement: PreparedStatement,
    attribute: AttributeMapping,
    value: MboValue
) {
    when (attribute.dataType) {
        DataTypes.STRING -> bindString(statement, attribute, if (value.isNull) null else value.string)
        DataTypes.INTEGER -> bindLong(statement, attribute, if (value.isNull) null else value.long)
        DataTypes.YORN -> bindYORN(statement, attribute, if (value.isNull) null else value.int)
        DataTypes.DECIMAL -> bindDecimal(statement, attribute, if (value.isNull) null else value.double)
        DataTypes.DATE -> bindDate(statement, attribute, if (value.isNull) null else value.date)
        DataTypes.BLOB -> bindBlob(statement, attribute, if (value.isNull) null else value.bytes)
        else -> {  }
    }
}

fun bindString(
    statement: PreparedStatement,
    attribute: AttributeMapping,
    value: String?
) {
    // An empty string is stored as SQL NULL, the same as a null value, so empty text never reaches
    // the table.
    if (null == value || value.isEmpty()) {
        statement.setNull(attribute.columnIndex, java.sql.Types.VARCHAR)

        // A non-static attribute owns two adjacent parameters, its column and its max column, and
        // both get the same value; e.g. columnIndex 4 writes parameters 4 and 5.
        if (!attribute.static) {
            statement.setNull(attribute.columnIndex + 1, java.sql.Types.VARCHAR)
        }
    } else {
        statement.setString(attribute.columnIndex, value)

        if (!attribute.static) {
            statement.setString(attribute.columnIndex + 1, value)
        }
    }
}

fun bindLong(
    statement: PreparedStatement,
    attribute: AttributeMapping,
    value: Long?
) {
    if (null == value) {
        statement.setNull(attribute.columnIndex, java.sql.Types.INTEGER)

        if (!attribute.static) {
            statement.setNull(attribute.columnIndex + 1, java.sql.Types.INTEGER)
        }
    } else {
        statement.setLong(attribute.columnIndex, value)

        if (!attribute.static) {
            statement.setLong(attribute.columnIndex + 1, value)
        }
    }
}

/**
 * Binds already formatted date text unchanged; the parameter is non-null, so this overload has no
 * NULL branch.
 */
fun bindDate(
    statement: PreparedStatement,
    attribute: AttributeMapping,
    value: String
) {
    statement.setString(attribute.columnIndex, value)

    if (!attribute.static) {
        statement.setString(attribute.columnIndex + 1, value)
    }
}

fun bindDate(
    statement: PreparedStatement,
    attribute: AttributeMapping,
    value: Date?
) {

    if (null == value) {
        statement.setNull(attribute.columnIndex, java.sql.Types.DATE)

        if (!attribute.static) {
            statement.setNull(attribute.columnIndex + 1, java.sql.Types.DATE)
        }
    } else {
        //'2020-10-08T16:16:09-07:00'
        val currentDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
        // Dates are stored as ISO-8601 TEXT with the offset of the JVM default time zone, as in
        // the sample above; a new SimpleDateFormat is made on each call.
        val txt = currentDateFormat.format(value)

        statement.setString(attribute.columnIndex, txt)

        if (!attribute.static) {
            statement.setString(attribute.columnIndex + 1, txt)
        }
    }
}

/**
 * YORN values are stored as integer flags; the table's CHECK for these columns admits only 0, 1 or
 * null.
 */
fun bindYORN(
    statement: PreparedStatement,
    attribute: AttributeMapping,
    value: Int?
) {
    if (null == value) {
        statement.setNull(attribute.columnIndex, java.sql.Types.INTEGER)

        if (!attribute.static) {
            statement.setNull(attribute.columnIndex + 1, java.sql.Types.INTEGER)
        }
    } else {
        statement.setInt(attribute.columnIndex, value)

        if (!attribute.static) {
            statement.setInt(attribute.columnIndex + 1, value)
        }
    }
}

/**
 * Decimals are bound as double, so the NUMERIC column receives a binary floating-point value.
 */
fun bindDecimal(
    statement: PreparedStatement,
    attribute: AttributeMapping,
    value: Double?
) {
    if (null == value) {
        statement.setNull(attribute.columnIndex, java.sql.Types.DECIMAL)

        if (!attribute.static) {
            statement.setNull(attribute.columnIndex + 1, java.sql.Types.DECIMAL)
        }
    } else {
        statement.setDouble(attribute.columnIndex, value)

        if (!attribute.static) {
            statement.setDouble(attribute.columnIndex + 1, value)
        }
    }
}

fun bindBlob(
    statement: PreparedStatement,
    attribute: AttributeMapping,
    value: ByteArray?
) {
    if (null == value) {
        statement.setNull(attribute.columnIndex, java.sql.Types.BLOB)

        if (!attribute.static) {
            statement.setNull(attribute.columnIndex + 1, java.sql.Types.BLOB)
        }
    } else {
        statement.setBytes(attribute.columnIndex, value)

        if (!attribute.static) {
            statement.setBytes(attribute.columnIndex + 1, value)
        }
    }
}

/**
 * Opens a SQLite connection on the file path; the SQLite driver creates the file if it does not
 * yet exist.
 */
fun openConnection(dbFile: File): Connection {

    // Loads the SQLite JDBC driver class so that DriverManager can find a driver for the
    // jdbc:sqlite URL.
    Class.forName("org.sqlite.JDBC")
    val dbURL = "jdbc:sqlite:" + dbFile.path

    val rc = DriverManager.getConnection(dbURL)
    // Each statement commits on its own, so callers never call commit.
    rc.autoCommit = true

    val statement = rc.createStatement()
    StatementCloseableWrapper(statement).use {
        statement.execute("PRAGMA synchronous = OFF")
        statement.execute("PRAGMA journal_mode = MEMORY")
    }

    return rc
}
