/*
 * Gives notification code one interface for reaching a database: implementations supply the
 * connection through the useConn overloads, and the default methods build updates, single-value
 * queries and existence checks on the lambda form. Each query helper prepares the SQL without bind
 * arguments, reads at most the first column of the first row, and closes the statement and result
 * set before returning. The queryRaw extension adds positional argument binding. The
 * deleteIteratively extension first collects the ids that match, then deletes them one at a time,
 * so a failing row is recorded instead of stopping the rest.
 */
package com.vallezo.maximo.notify.util.db

import com.vallezo.maximo.notify.util.ImmutableLongSet
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.collectUniqueLongs
import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.executeUpdate
import com.vallezo.maximo.notify.util.use
import java.io.Reader
import java.sql.Clob
import java.sql.Connection
import java.sql.Date
import java.sql.ResultSet
import java.sql.Timestamp
import psdi.util.logging.MXLogger

/**
 * Implementations provide the server type, logger, teardown and connection hooks; every default
 * method here goes through the lambda useConn overload.
 */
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

    /**
     * Same as the callback form but for work that produces no value.
     */
    fun useConn(callback: DataUtils.DbConnectionConsumer)

    /**
     * Lambda form that all default methods and both extensions rely on for their connection.
     */
    fun <R> useConn(block: (Connection) -> R): R

    /**
     * Suspending variant, and its result type is nullable even when the block's is not.
     */
    suspend fun <R> useConnSuspendable(block: suspend (Connection) -> R): R?

    suspend fun <R> transaction(block: suspend (Connection) -> R): R?

    fun executeUpdate(sqlStr: String, bindArgs: List<Any?>? = null): Int {
        return this.useConn { conn ->
            val result = conn.executeUpdate(sqlStr, bindArgs)
            // When autocommit is off the update is committed here, so the change is not left
            // pending once the block ends.
            if (!conn.autoCommit) conn.commit()
            result
        }
    }

    /**
     * HIDDEN makes this overload unresolvable from Kotlin source while it stays in the compiled
     * interface; it only forwards the array as a list.
     */
    @Deprecated("Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.", ReplaceWith("executeUpdate(sqlStr, bindArgs.toList())"), level = DeprecationLevel.HIDDEN)
    fun executeUpdate(sqlStr: String, vararg bindArgs: Any): Int {
        return executeUpdate(sqlStr, bindArgs.toList())
    }

    /**
     * Returns the first column of the first row, or null both when there are no rows and when that
     * value is SQL NULL.
     */
    fun queryForString(query: String): String? {
        return this.useConn { conn ->
            conn.prepareStatement(query).use { prepStmt ->
                prepStmt.use { stmt ->
                    stmt.executeQuery().use { rs ->
                        if (!rs.next()) {
                            // The label targets the innermost use lambda, so this value becomes
                            // the block result that useConn returns.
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
                            // getInt yields 0 for SQL NULL, so wasNull separates a real 0 from
                            // NULL; for example, SELECT MAX(X) over no rows gives one NULL row and
                            // returns null, not 0.
                            if (rs.wasNull()) null else res
                        }
                    }
                }
            }
        }
    }

    /**
     * The default covers both an empty result and a NULL first column.
     */
    fun queryForInt(query: String, defaultValue: Int): Int {
        return this.useConn { conn ->
            conn.prepareStatement(query).use { prepStmt ->
                prepStmt.use { stmt ->
                    stmt.executeQuery().use { rs ->
                        if (!rs.next()) {
                            return@use defaultValue
                        } else {
                            val res = rs.getInt(1)
                            if (rs.wasNull()) defaultValue else res
                        }
                    }
                }
            }
        }
    }

    /**
     * Long counterpart of queryForInt, with the same null rules.
     */
    fun queryForLong(query: String): Long? {
        return this.useConn { conn ->
            conn.prepareStatement(query).use { prepStmt ->
                prepStmt.use { stmt ->
                    stmt.executeQuery().use { rs ->
                        if (!rs.next()) {
                            return@use null
                        } else {
                            val res = rs.getLong(1)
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

    /**
     * Only the presence of a row matters, so a single row holding NULL still yields true.
     */
    fun queryForExists(query: String): Boolean {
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
     * True if at least one row of [table] matches the SQL [predicate].
     */
    fun queryForExists(table: String, predicate: String): Boolean {
        // Both parts are pasted in verbatim; for example, ("WORKORDER", "STATUS='APPR'") runs
        // SELECT 1 FROM WORKORDER WHERE STATUS='APPR'.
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
     * Produced by deleteIteratively, and it splits the candidate ids by outcome.
     */
    data class DeletionResult(
        val successfulDeletedIds: ImmutableLongSet,
        val unsuccessfulDeletedIds: ImmutableLongSet
    )

}

/**
 * The block is crossinline because it runs inside the useConn lambda. Arguments bind by list
 * position, with index 0 bound to parameter 1. Because java.sql.Date comes first, it binds as a
 * date, while a Timestamp argument matches the java.util.Date branch and is rebound from its
 * millisecond time.
 */
inline fun <R> DbConnectionAccessor.queryRaw(
    query: String,
    bindArgs: List<Any?>? = null,
    crossinline block: (ResultSet) -> R
): R = useConn { conn ->
    conn.prepareStatement(query).use { prepStmt ->
        bindArgs?.forEachIndexed { index, arg ->
            when (arg) {
                // PostgreSQL columns take booleans as 0/1 integers
                is Boolean -> when (DbServerType.identify(conn) == DbServerType.POSTGRESQL) {
                                // The server is identified for every Boolean argument; for
                                // example, true at index 0 becomes setInt(1, 1).
                                true -> prepStmt.setInt(index + 1, if (arg) 1 else 0)
                                else -> prepStmt.setBoolean(index + 1, arg)
                            }
                is Int -> prepStmt.setInt(index + 1, arg)
                is Long -> prepStmt.setLong(index + 1, arg)
                is Date -> prepStmt.setDate(index + 1, arg)
                is java.util.Date -> prepStmt.setTimestamp(index + 1, Timestamp(arg.time))
                is Timestamp -> prepStmt.setTimestamp(index + 1, arg)
                is String -> prepStmt.setString(index + 1, arg)
                is Clob -> prepStmt.setClob(index + 1, arg)
                is Reader -> prepStmt.setClob(index + 1, arg)
                else -> prepStmt.setObject(index + 1, arg)
            }
        }
        // The result set is closed as soon as the block returns, so the block must read everything
        // it needs before then.
        prepStmt.executeQuery().use { block(it) }
    }
}

fun DbConnectionAccessor.deleteIteratively(tableName: String,
                                           uniqueIdName: String,
                                           whereClause: String?,
                                           bindArgs: Array<out Any?> = emptyArray(),
                                           cascaseBlock: DataUtils.CascadeDeletion? = null): DbConnectionAccessor.DeletionResult {
    // A null or blank clause becomes 1=1, which selects every row of the table for deletion.
    var clause = whereClause
    if (clause.isNullOrBlank()) {
        clause = "1=1"
    }
    val deletedIds = ImmutableLongSet.Builder()
    val notDeletedIds = ImmutableLongSet.Builder()
    // All matching ids are gathered before any DELETE runs, with bindArgs spread into the select,
    // and the same connection serves both phases.
    useConn { conn ->
        val idSet = conn.collectUniqueLongs(
            "SELECT $uniqueIdName FROM $tableName WHERE $clause",
            *bindArgs
        )
        // One prepared DELETE is reused, and only its id parameter changes between rows.
        conn.prepareStatement("DELETE FROM $tableName WHERE $uniqueIdName = ?").use { prepStmt ->
            idSet.forEach { id ->
                try {
                    // Children go first and share the same try block, so a child-deletion failure
                    // skips the parent delete and marks the id as not deleted.
                    cascaseBlock?.deleteChildrenOf(id)
                    prepStmt.setLong(1, id)
                    prepStmt.execute()
                    // commitIfApplicable runs after every row rather than once at the end.
                    conn.commitIfApplicable()
                    deletedIds.add(id)
                } catch (e: Exception) {
                    // Failures are swallowed and logged at debug only; for example, with ids {1,
                    // 2, 3} where 2 throws, the result holds {1, 3} as deleted and {2} as not
                    // deleted.
                    notDeletedIds.add(id)
                    NotifyConstants.INFORMER_LOGGER.debug("$tableName data deletion was failed for $uniqueIdName:$id.", e)
                }
            }
        }
    }
    // Both sets are built after useConn has returned, so the result carries only id values and no
    // database resources.
    return DbConnectionAccessor.DeletionResult(
        deletedIds.build(),
        notDeletedIds.build()
    )
}
