package com.vallezo.maximo.notify.util.db

import com.vallezo.maximo.notify.util.ImmutableLongSet
import com.vallezo.maximo.notify.util.executeUpdate
import com.vallezo.maximo.notify.util.use
import java.sql.Connection
import psdi.util.logging.MXLogger

interface DbConnectionAccessor {
    /**
     * Returns the type of database server the class is communicating with.
     */
    val dbServerType: DbServerType

    /**
     * True if the class is connected to Maximo's database.
     */
    fun isMaximoDB(): Boolean

    /**
     * The logger for this instance.
     */
    val LOGGER: MXLogger

    /**
     * Called to destroy any connections or references related to this instance.
     *
     * This should be done any time that a class instance of this interface no longer needs to be
     * used.
     */
    fun destroy()

    /**
     * Executes the callback using a database connection.
     */
    fun <T> useConn(callback: DataUtils.DbConnectionCallback<T>): T

    fun useConn(callback: DataUtils.DbConnectionConsumer)

    fun <R> useConn(block: (Connection) -> R): R

    suspend fun <R> useConnSuspendable(block: suspend (Connection) -> R): R?

    suspend fun <R> transaction(block: suspend (Connection) -> R): R?

    fun executeUpdate(sqlStr: String, bindArgs: List<Any>? = null): Int {
        return this.useConn { conn ->
            val result = conn.executeUpdate(sqlStr, bindArgs)
            // With auto-commit on, the driver has already committed the statement and JDBC rejects
            // an explicit commit(); with it off, the update would stay uncommitted without this
            // call.
            if (!conn.autoCommit) conn.commit()
            result
        }
    }

    @Deprecated("Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.", ReplaceWith("executeUpdate(sqlStr, bindArgs.toList())"))
    fun executeUpdate(sqlStr: String, vararg bindArgs: Any): Int {
        // With no varargs this passes an empty list rather than null to the list variant.
        return executeUpdate(sqlStr, bindArgs.toList())
    }

    fun queryForString(query: String): String? {
        return this.useConn { conn ->
            conn.prepareStatement(query).use { prepStmt ->
                prepStmt.use { stmt ->
                    stmt.executeQuery().use { rs ->
                        if (!rs.next()) {
                            // Only the first column of the first row is read; any further rows are
                            // ignored, and no row at all gives null.
                            return@use null
                        } else {
                            return@use rs.getString(1)
                        }
                    }
                }
            }
        }
    }

    fun queryForInt(query: String): Int? {
        return this.useConn { conn ->
            conn.prepareStatement(query).use { prepStmt ->
                prepStmt.use { stmt ->
                    stmt.executeQuery().use { rs ->
                        if (!rs.next()) {
                            return@use null
                        } else {
                            val res = rs.getInt(1)
                            // getInt reports SQL NULL as 0, so wasNull() is what keeps a NULL
                            // column apart from a real zero.
                            if (rs.wasNull()) null else res
                        }
                    }
                }
            }
        }
    }

    fun queryForInt(query: String, defaultValue: Int): Int {
        return this.useConn { conn ->
            conn.prepareStatement(query).use { prepStmt ->
                prepStmt.use { stmt ->
                    stmt.executeQuery().use { rs ->
                        if (!rs.next()) {
                            return@use defaultValue
                        } else {
                            val res = rs.getInt(1)
                            // A NULL column and a query with no rows both yield defaultValue, so
                            // callers cannot tell them apart.
                            if (rs.wasNull()) defaultValue else res
                        }
                    }
                }
            }
        }
    }

    fun queryForLong(query: String): Long? {
        return this.useConn { conn ->
            conn.prepareStatement(query).use { prepStmt ->
                prepStmt.use { stmt ->
                    stmt.executeQuery().use { rs ->
                        if (!rs.next()) {
                            return@use null
                        } else {
                            val res = rs.getLong(1)
                            // getLong reports SQL NULL as 0; wasNull() turns that back into null.
                            if (rs.wasNull()) null else res
                        }
                    }
                }
            }
        }
    }

    fun queryForLong(query: String, defaultValue: Long): Long {
        return this.useConn { conn ->
            conn.prepareStatement(query).use { prepStmt ->
                prepStmt.use { stmt ->
                    stmt.executeQuery().use { rs ->
                        if (!rs.next()) {
                            return@use defaultValue
                        } else {
                            val res = rs.getLong(1)
                            if (rs.wasNull()) defaultValue else res
                        }
                    }
                }
            }
        }
    }

    fun queryForExists(query: String): Boolean {
        return this.useConn { conn ->
            conn.prepareStatement(query).use { prepStmt ->
                prepStmt.use { stmt ->
                    stmt.executeQuery().use { rs ->
                        if (!rs.next()) {
                            return@use false
                        } else {
                            // The first row settles the answer; later rows are never fetched.
                            return@use true
                        }
                    }
                }
            }
        }
    }

    /**
     * True if at least one row of [table] matches the SQL [predicate].
     */
    fun queryForExists(table: String, predicate: String): Boolean {
        // For table "ASSET" and predicate "STATUS = 'OK'" this builds "SELECT 1 FROM ASSET WHERE
        // STATUS = 'OK'"; both pieces go into the SQL text as given, with no bind arguments.
        val query = "SELECT 1 FROM $table" + " WHERE $predicate"
        return this.useConn { conn ->
            conn.prepareStatement(query).use { prepStmt ->
                prepStmt.use { stmt ->
                    stmt.executeQuery().use { rs ->
                        if (!rs.next()) {
                            return@use false
                        } else {
                            return@use true
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the ids a deletion run handled, split into those deleted and those not.
     */
    data class DeletionResult(
        val successfulDeletedIds: ImmutableLongSet,
        val unsuccessfulDeletedIds: ImmutableLongSet
    )

}
