/*
 * Finds the greatest rowstamp in one table with a single SELECT MAX query on a connection the
 * caller supplies, using SQL that depends on maximoJdbc.dbServerType. The result is always
 * returned as a hex string or null. MSSQL rowstamps are read as bytes and converted with toHex,
 * while DB2 and Oracle values are read as longs and formatted in base 16. The statement is closed
 * through StatementCloseableWrapper, but the connection is left open for the caller. An empty
 * table makes MAX return SQL NULL, which becomes a null result.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.StatementCloseableWrapper
import com.vallezo.maximo.notify.util.db.DbConnectionAccessor
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.toHex
import java.sql.Connection
import java.sql.ResultSet

/**
 * Find table's greatest rowstamp
 * @param targetTableName Table whose rowstamps are examined
 * @return Greatest rowstamp as a hex string, or null if the table has none
 * @throws Exception If the current [dbServerType][DbServerType] is not supported
 */
internal class LatestRowstampQuery(
    private val maximoJdbc: DbConnectionAccessor,
    private val targetTableName: String
) : (Connection) -> String? {
    override fun invoke(conn: Connection): String? {
        return when (maximoJdbc.dbServerType) {
            DbServerType.MSSQL -> {
                val stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)
                StatementCloseableWrapper(stmt).use {
                    stmt.executeQuery("SELECT MAX(rowstamp) FROM $targetTableName").run {
                        // An aggregate query returns one row. A SQL NULL maximum comes back from
                        // getObject as null, so the cast to ByteArray? yields null and toHex is
                        // skipped.
                        if (next()) getObject(1) as ByteArray? else null
                    }
                }?.toHex()
            }
            DbServerType.DB2 -> {
                val stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)
                StatementCloseableWrapper(stmt).use {
                    stmt.executeQuery("SELECT MAX(rowstamp) FROM $targetTableName").run {
                        when {
                            // getLong returns 0 for SQL NULL, so wasNull is what tells an empty
                            // table apart from a real rowstamp of 0. A value of 255 is then
                            // formatted as "ff", in lowercase with no leading zeros.
                            next() -> getLong(1).takeUnless { wasNull() }
                            else -> null
                        }
                    }
                }?.toString(16)
            }
            DbServerType.ORACLE -> {
                // Oracle rowstamps are cast to a number before taking the maximum
                val stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)
                StatementCloseableWrapper(stmt).use {
                    stmt.executeQuery("SELECT MAX(CAST(rowstamp AS NUMBER)) FROM $targetTableName").run {
                        when {
                            // Same NULL handling as the DB2 branch, applied to the numeric value
                            // produced by the cast.
                            next() -> getLong(1).takeUnless { wasNull() }
                            else -> null
                        }
                    }
                }?.toString(16)
            }
            else -> throw Exception(
                "This operation is not supported on ${maximoJdbc.dbServerType} databases"
            )
        }
    }
}
