/*
 * Looks up, for one catalog revision, the highest rowstamp among rows of a configurable table that
 * are linked to that revision through iscatalogdata, and returns it as a hexadecimal string. The
 * only entry point is invoke, which takes an open JDBC connection from the caller, so an instance
 * can be passed wherever a (Connection) -> String? function is expected. The server type reported
 * by maximoJdbc picks one of three SQL dialect branches. Each branch builds the query, binds the
 * catalog id and revision as parameters, reads the single aggregate value and turns it into hex.
 * Absent or blank results come back as null, and unsupported server types throw.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.CachedCatalog
import com.vallezo.maximo.notify.util.db.DbConnectionAccessor
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.toHex
import java.io.Reader
import java.sql.Clob
import java.sql.Date
import java.sql.ResultSet

/**
 * Finds the most recent rowstamp of the target table's rows that belong to the given catalog revision,
 * returned as a hex string, or null if there is none.
 */
class LatestTrackedRowstampQuery(private val maximoJdbc: DbConnectionAccessor, private val targetTable: String, private val targetUniqueCol: String, private val catInfo : CachedCatalog) : (java.sql.Connection) -> String?
{
    /**
     * Never opens or closes conn; statements created here are closed by use, so the connection's
     * lifecycle stays with the caller. After the branch returns, a blank string is mapped to null,
     * so callers see either null or non-blank hex.
     */
    override fun invoke(conn: java.sql.Connection) : String? {
        // The dialect is chosen from maximoJdbc.dbServerType, not from conn itself, so the
        // accessor and the passed connection are expected to point at the same kind of server.
        return when(maximoJdbc.dbServerType) {
            DbServerType.MSSQL -> {
                // targetTable and targetUniqueCol are spliced into the SQL text because
                // identifiers cannot be bound as parameters; only the catalog id and revision go
                // through placeholders. MAX over zero matching rows still yields one row holding
                // NULL.
                val sqlStr = """
                                SELECT MAX(t.rowstamp)
                                FROM $targetTable t
                                JOIN iscatalogdata cd ON (cd.recordid = t.$targetUniqueCol)
                                WHERE cd.catalogid = ? AND cd.revision = ?
                                """.trimIndent()

                // Order must match the placeholders: the first entry fills cd.catalogid and the
                // second fills cd.revision.
                val bindArgs: MutableList<Any?> = mutableListOf(
                    catInfo.catalogId,
                    catInfo.catalogRevision
                )

                // The list just above always has two entries, so the prepared-statement path below
                // is the one taken; the plain-statement path would serve an empty argument list.
                val rsValue = if (bindArgs.isNullOrEmpty()) {
                    conn.createStatement(
                        ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_READ_ONLY
                    ).use { stmt ->
                        val rs = stmt.executeQuery(sqlStr)
                        // On SQL Server the rowstamp is read as a raw byte array; the NULL that
                        // MAX returns when no rows match comes through as null here.
                        if (rs.next()) rs.getObject(1) as ByteArray? else null
                    }
                } else {
                    // Forward-only, read-only cursors are enough because the single aggregate row
                    // is read once.
                    conn.prepareStatement(
                        sqlStr,
                        ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_READ_ONLY
                    ).use { prepStmt ->
                        bindArgs.forEachIndexed { index, arg ->
                            when (arg) {
                                is Boolean -> {
                                    // PostgreSQL gets booleans bound as 0/1
                                    if (DbServerType.identify(conn) == DbServerType.POSTGRESQL) {
                                        // This check asks the live connection for its server type,
                                        // independently of the branch chosen from maximoJdbc.
                                        prepStmt.setInt(index + 1, if (arg) 1 else 0)
                                    } else {
                                        prepStmt.setBoolean(index + 1, arg)
                                    }
                                }
                                is Int -> {
                                    prepStmt.setInt(index + 1, arg)
                                }
                                is Long -> {
                                    prepStmt.setLong(index + 1, arg)
                                }
                                is Date -> {
                                    // java.sql.Date is tested before java.util.Date because it is
                                    // a subclass; swapping the order would send SQL dates through
                                    // the timestamp conversion below.
                                    prepStmt.setDate(index + 1, arg)
                                }
                                is java.util.Date -> {
                                    // Rebuilding from epoch milliseconds keeps the time of day,
                                    // which binding as a SQL date would drop.
                                    val ts = java.sql.Timestamp(arg.time)
                                    prepStmt.setTimestamp(index + 1, ts)
                                }
                                is java.sql.Timestamp -> {
                                    prepStmt.setTimestamp(index + 1, arg)
                                }
                                is String -> prepStmt.setString(index + 1, arg)
                                is Clob -> prepStmt.setClob(index + 1, arg)
                                is Reader -> prepStmt.setClob(index + 1, arg)
                                else -> {
                                    // Any type not listed above reaches setObject and relies on
                                    // the driver's own type mapping.
                                    prepStmt.setObject(index + 1, arg)
                                }
                            }
                        }
                        // The result set is not closed on its own; closing the statement through
                        // use also closes it.
                        val rs = prepStmt.executeQuery()
                        if (rs.next()) rs.getObject(1) as ByteArray? else null
                    }
                }

                // toHex is an imported extension; a null byte array short-circuits to null before
                // it is called.
                if (rsValue == null) {
                    null
                } else {
                    rsValue.toHex()
                }
            }
            DbServerType.ORACLE -> {
                // On Oracle the rowstamp is cast to NUMBER inside MAX, so the aggregate comes back
                // as a number that getLong can read.
                val sqlStr = """
                                SELECT MAX(CAST(t.rowstamp AS NUMBER))
                                FROM $targetTable t
                                JOIN iscatalogdata cd ON (cd.recordid = t.$targetUniqueCol)
                                WHERE cd.catalogid = ? AND cd.revision = ?
                                """.trimIndent()

                val bindArgs: MutableList<Any?> = mutableListOf(
                    catInfo.catalogId,
                    catInfo.catalogRevision
                )

                val rsValue = if (bindArgs.isNullOrEmpty()) {
                    conn.createStatement(
                        ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_READ_ONLY
                    ).use { stmt ->
                        val rs = stmt.executeQuery(sqlStr)
                        if (rs.next()) {
                            // getLong returns 0 for SQL NULL, so wasNull is checked next to tell
                            // "no matching rows" apart from a real stamp of zero.
                            val l = rs.getLong(1)
                            if (rs.wasNull()) null else l
                        } else
                        {
                            null
                        }
                    }
                } else {
                    // The binding loop here matches the SQL Server one; the Oracle and DB2
                    // branches differ from SQL Server only in the SQL text and in how the result
                    // column is read.
                    conn.prepareStatement(
                        sqlStr,
                        ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_READ_ONLY
                    ).use { prepStmt ->
                        bindArgs.forEachIndexed { index, arg ->
                            when (arg) {
                                is Boolean -> {
                                    // PostgreSQL gets booleans bound as 0/1
                                    if (DbServerType.identify(conn) == DbServerType.POSTGRESQL) {
                                        prepStmt.setInt(index + 1, if (arg) 1 else 0)
                                    } else {
                                        prepStmt.setBoolean(index + 1, arg)
                                    }
                                }
                                is Int -> {
                                    prepStmt.setInt(index + 1, arg)
                                }
                                is Long -> {
                                    prepStmt.setLong(index + 1, arg)
                                }
                                is Date -> {
                                    prepStmt.setDate(index + 1, arg)
                                }
                                is java.util.Date -> {
                                    val ts = java.sql.Timestamp(arg.time)
                                    prepStmt.setTimestamp(index + 1, ts)
                                }
                                is java.sql.Timestamp -> {
                                    prepStmt.setTimestamp(index + 1, arg)
                                }
                                is String -> prepStmt.setString(index + 1, arg)
                                is Clob -> prepStmt.setClob(index + 1, arg)
                                is Reader -> prepStmt.setClob(index + 1, arg)
                                else -> {
                                    prepStmt.setObject(index + 1, arg)
                                }
                            }
                        }
                        val rs = prepStmt.executeQuery()
                        if (rs.next()) {
                            val l = rs.getLong(1)
                            // As in the plain-statement path, a NULL aggregate becomes null rather
                            // than 0.
                            if (rs.wasNull()) null else l
                        } else
                        {
                            null
                        }
                    }
                }

                // The Long is written in base 16 with no padding, so 255 becomes "ff" and 4096
                // becomes "1000"; a null from the query stays null.
                rsValue?.toString(16)
            }
            DbServerType.DB2 -> {
                // DB2 uses the same SQL text as SQL Server, but the value is read here as a long
                // instead of as bytes.
                val sqlStr = """
                                SELECT MAX(t.rowstamp)
                                FROM $targetTable t
                                JOIN iscatalogdata cd ON (cd.recordid = t.$targetUniqueCol)
                                WHERE cd.catalogid = ? AND cd.revision = ?
                                """.trimIndent()

                val bindArgs: MutableList<Any?> = mutableListOf(
                    catInfo.catalogId,
                    catInfo.catalogRevision
                )

                val rsValue = if (bindArgs.isNullOrEmpty()) {
                    conn.createStatement(
                        ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_READ_ONLY
                    ).use { stmt ->
                        val rs = stmt.executeQuery(sqlStr)
                        if (rs.next()) {
                            val l = rs.getLong(1)
                            if (rs.wasNull()) null else l
                        } else
                        {
                            null
                        }}
                } else {
                    conn.prepareStatement(
                        sqlStr,
                        ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_READ_ONLY
                    ).use { prepStmt ->
                        bindArgs.forEachIndexed { index, arg ->
                            when (arg) {
                                is Boolean  -> {
                                    // PostgreSQL gets booleans bound as 0/1
                                    if (DbServerType.identify(conn) == DbServerType.POSTGRESQL) {
                                        prepStmt.setInt(index + 1, if (arg) 1 else 0)
                                    }
                                    else {
                                        prepStmt.setBoolean(index+1, arg)
                                    }
                                }
                                is Int      -> { prepStmt.setInt(index+1, arg) }
                                is Long     -> { prepStmt.setLong(index+1, arg) }
                                is Date     -> { prepStmt.setDate(index+1, arg) }
                                is java.util.Date -> {
                                    val ts = java.sql.Timestamp(arg.time)

                                    prepStmt.setTimestamp(index+1, ts)
                                }
                                is java.sql.Timestamp -> {
                                    prepStmt.setTimestamp(index+1, arg)
                                }
                                is String   -> prepStmt.setString(index+1, arg)
                                is Clob     -> prepStmt.setClob(index+1, arg)
                                is Reader   -> prepStmt.setClob(index+1, arg)
                                else      -> { prepStmt.setObject(index+1, arg) }
                            }
                        }
                        val rs = prepStmt.executeQuery()
                        if (rs.next()) {
                            val l = rs.getLong(1)
                            // As on Oracle, wasNull turns the NULL from MAX over an empty match
                            // into null instead of 0.
                            if (rs.wasNull()) null else l
                        } else
                        {
                            null
                        }
                    }
                }

                // Uses the same unpadded base-16 conversion as Oracle, so a stamp of 4096 comes
                // back as "1000".
                rsValue?.toString(16)
            }
            else -> {
                // Covers every other server type, including PostgreSQL; no query is sent before
                // the exception is thrown.
                throw Exception("This operation is not supported on " + maximoJdbc.dbServerType + " databases")
            }
        }.let { stampStr -> if (stampStr.isNullOrBlank()) null else stampStr }
    }
}
