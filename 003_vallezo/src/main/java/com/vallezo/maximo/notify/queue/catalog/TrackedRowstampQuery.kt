/*
 * Finds the highest rowstamp among rows of a configured table that are linked through
 * iscatalogdata to one catalog id and revision, and returns it as hex text or null. The class is
 * itself a function of a Connection. invoke picks SQL and a result reader for the server type.
 * query binds the two catalog values through bind and runs the statement. The reader turns the
 * single aggregate row into a value.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.CachedCatalog
import com.vallezo.maximo.notify.util.StatementCloseableWrapper
import com.vallezo.maximo.notify.util.db.DbConnectionAccessor
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.toHex

import java.io.Reader
import java.sql.Clob
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Timestamp

internal class TrackedRowstampQuery(
    private val maximoJdbc: DbConnectionAccessor,
    private val targetTable: String,
    private val targetUniqueCol: String,
    private val catInfo: CachedCatalog
) : (Connection) -> String? {
    /**
     * Server types other than MSSQL, DB2 and Oracle throw. A blank string from any branch is
     * turned into null by the trailing takeIf.
     */
    override fun invoke(conn: Connection): String? =
        when (maximoJdbc.dbServerType) {
            // On MSSQL the rowstamp comes back as raw bytes, which toHex renders as text. A null
            // cell, which MAX gives when no row matches, stays null.
            DbServerType.MSSQL -> {
                val sql = """
                            SELECT MAX(t.rowstamp)
                            FROM $targetTable t
                            JOIN iscatalogdata cd ON (cd.recordid = t.$targetUniqueCol)
                            WHERE cd.catalogid = ? AND cd.revision = ?
                            """.trimIndent()
                query(conn, sql) { rs ->
                    if (rs.next()) (rs.getObject(1) as ByteArray?)
                    else null
                }?.toHex()
            }
            // getLong returns 0 for SQL NULL, so wasNull is what separates an empty match from a
            // real zero. The long is then written in base 16, for example 255 becomes "ff".
            DbServerType.DB2 -> {
                val sql = """
                            SELECT MAX(t.rowstamp)
                            FROM $targetTable t
                            JOIN iscatalogdata cd ON (cd.recordid = t.$targetUniqueCol)
                            WHERE cd.catalogid = ? AND cd.revision = ?
                            """.trimIndent()
                query(conn, sql) { rs ->
                    if (!rs.next()) {
                        null
                    } else {
                        val v = rs.getLong(1)
                        if (rs.wasNull()) null else v
                    }
                }?.toString(16)
            }
            // Oracle casts rowstamp to NUMBER so the maximum can be read with getLong, like on
            // DB2.
            DbServerType.ORACLE -> {
                val sql = """
                            SELECT MAX(CAST(t.rowstamp AS NUMBER))
                            FROM $targetTable t
                            JOIN iscatalogdata cd ON (cd.recordid = t.$targetUniqueCol)
                            WHERE cd.catalogid = ? AND cd.revision = ?
                            """.trimIndent()
                query(conn, sql) { rs ->
                    if (!rs.next()) {
                        null
                    } else {
                        val v = rs.getLong(1)
                        if (rs.wasNull()) null else v
                    }
                }?.toString(16)
            }
            else -> throw Exception("This operation is not supported on ${maximoJdbc.dbServerType} databases")
        }?.takeIf { it.isNotBlank() }

    // Runs a forward-only, read-only query bound to the catalog id and revision.
    private fun <T> query(conn: Connection, sql: String, read: (ResultSet) -> T?): T? {
        // The order must match the placeholders: catalogid is the first ?, revision the second.
        val args = listOf<Any?>(catInfo.catalogId, catInfo.catalogRevision)
        return if (args.isEmpty()) {
            val st = conn.createStatement(
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY
            )
            StatementCloseableWrapper(st).use {
                read(st.executeQuery(sql))
            }
        } else {
            val stmt = conn.prepareStatement(
                sql,
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY
            )
            // The wrapper closes the statement when use ends, so read must finish with the
            // ResultSet inside this block.
            StatementCloseableWrapper(stmt).use {
                // JDBC parameter indexes start at 1, hence idx + 1.
                args.forEachIndexed { idx, arg ->
                    bind(conn, stmt, idx + 1, arg)
                }
                read(stmt.executeQuery())
            }
        }
    }
    /**
     * Picks the setter by runtime type. java.sql.Date is tested before java.util.Date because it
     * is a subclass and would otherwise be bound as a timestamp.
     */
    private fun bind(conn: Connection, stmt: PreparedStatement, index: Int, arg: Any?) =
        when (arg) {
            is Boolean -> {
                // On PostgreSQL a Boolean is bound as the integer 1 or 0 instead of with
                // setBoolean.
                if (DbServerType.identify(conn) == DbServerType.POSTGRESQL) {
                    stmt.setInt(index, if (arg) 1 else 0)
                } else  stmt.setBoolean(index, arg)
            }
            is Int -> stmt.setInt(index, arg)
            is Long -> stmt.setLong(index, arg)
            is java.sql.Date -> stmt.setDate(index, arg)
            is java.util.Date -> stmt.setTimestamp(index, java.sql.Timestamp(arg.time))
            is java.sql.Timestamp -> stmt.setTimestamp(index, arg)
            is String -> stmt.setString(index, arg)
            is Clob -> stmt.setClob(index, arg)
            is Reader -> stmt.setClob(index, arg)
            else -> stmt.setObject(index, arg)
        }
}
