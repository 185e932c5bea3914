package com.vallezo.maximo.notify.util

import com.vallezo.maximo.notify.util.db.DbServerType
import java.io.Reader
import java.sql.Clob
import java.sql.Connection
import java.sql.Date
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import java.sql.Timestamp

/**
 * This is intended to encompass JDBC+Kotlin stuff that is basic enough to be a standalone utility,
 * and therefore doesn't have anything specific to NotifyHub or Maximo in it.
 */

/**
 * Kotlin extension convenience method to avoid needing to manually call Connection.close(), which
 * works by passing the passed-in Connection to a Closeable wrapper and then calling .use{} on that.
 * @throws SQLException
 */
inline fun <T: Connection, R> T.use(block: (T) -> R): R = ConnectionCloseableWrapper(this).use { block(this) }

/**
 * Kotlin extension convenience method to avoid needing to manually call PreparedStatement.close() or Statement.close(),
 * which works by passing the passed-in Statement to a Closeable wrapper and then calling .use{} on that.
 * @throws SQLException
 */
inline fun <T: Statement, R> T.use(block: (T) -> R): R = StatementCloseableWrapper(this).use { block(this) }

/**
 * Kotlin extension convenience method to avoid needing to manually call ResultSet.close(), which works by
 * passing the passed-in ResultSet to a Closeable wrapper and then calling .use{} on that.
 * @throws SQLException
 */
inline fun <T: ResultSet, R> T.use(block: (T) -> R): R = ResultSetCloseableWrapper(this).use { block(this) }

/**
 * Executes a block with autoCommit disabled and commits manually when complete
 */
inline fun <T: Connection, R>T.transaction(block: (T) -> R): R {
    // The previous autoCommit setting is recorded so it can be restored in the finally block,
    // whether the block succeeds or throws.
    val autoCommitWasEnabled = autoCommit
    try {
        // If autoCommit was already off, any uncommitted work pending on this connection is rolled
        // back first, so only the block's statements are in the commit below.
        if (autoCommitWasEnabled) autoCommit = false else rollback()
        val result = block(this)
        commit()
        return result
    } finally {
        // After a successful commit this rollback has nothing to undo. If the block or the commit
        // threw, it discards the partial work before autoCommit is switched back on.
        rollback()
        if (autoCommitWasEnabled) autoCommit = true
    }
}

/**
 * Commit if autoCommit is not true
 */
fun Connection.commitIfApplicable() {
    // JDBC throws SQLException when commit is called in auto-commit mode, so the call is skipped
    // there.
    if (!autoCommit) commit()
}

/**
 * Rollback if autoCommit is not true
 */
fun Connection.rollbackIfApplicable() {
    // JDBC throws SQLException when rollback is called in auto-commit mode, so the call is skipped
    // there.
    if (!autoCommit) rollback()
}

/**
 * Prepares a statement (with optional generated keys or result set options), binds the arguments
 * and closes the statement after the block has run.
 * @throws SQLException
 */
inline fun <R> Connection.usePrepStatement(sqlStr: String, bindArgs: List<Any?>? = null, resultSetType: Int? = null, resultSetConcurrency: Int? = null, resultSetHoldability: Int? = null, generatedKeys: List<String>? = null, block: (PreparedStatement) -> R): R {
    // Generated keys take precedence, and the result set options are then ignored. Holdability is
    // used only when type and concurrency are also given. Concurrency without a type is ignored,
    // and a type alone gets CONCUR_READ_ONLY.
    val stmt = if (generatedKeys != null) prepareStatement(sqlStr, generatedKeys.toTypedArray())
    else if (resultSetType != null && resultSetConcurrency != null && resultSetHoldability != null) prepareStatement(sqlStr, resultSetType, resultSetConcurrency, resultSetHoldability)
    else if (resultSetType != null && resultSetConcurrency != null) prepareStatement(sqlStr, resultSetType, resultSetConcurrency)
    else if (resultSetType != null) prepareStatement(sqlStr, resultSetType, ResultSet.CONCUR_READ_ONLY)
    else prepareStatement(sqlStr)
    // Parameters are 1-based, hence index + 1. java.sql.Date is matched before java.util.Date
    // because it is a subclass. Other java.util.Date values are bound as Timestamps with
    // millisecond precision. Null and unlisted types go to setObject.
    return stmt.use { prepStmt ->
        bindArgs?.forEachIndexed { index, arg ->
            when (arg) {
                is Boolean -> if (DbServerType.identify(this) == DbServerType.POSTGRESQL) {
                    // On PostgreSQL a Boolean is bound as the integer 1 or 0 instead of with
                    // setBoolean.
                    prepStmt.setInt(index + 1, if (arg) 1 else 0)
                } else prepStmt.setBoolean(index + 1, arg)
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
        // The statement is closed when this returns or throws, so the block must finish reading
        // any ResultSet inside it.
        prepStmt.use { block(it) }
    }
}

fun Connection.insert(tableName: String, attributes: Map<String, Any?>) {
    require(attributes.isNotEmpty())
    // The map's key order sets the column order, and its values are read in that same order. An
    // empty map is rejected with IllegalArgumentException.
    insert(tableName, attributes.keys.toList(), listOf(attributes.values.toList()))
}

fun Connection.insert(tableName: String, columns: List<String>, rows: List<List<Any?>>) {
    require(columns.isNotEmpty())
    require(rows.isNotEmpty())
    // Every row must have exactly one value per column, or IllegalArgumentException is thrown
    // before anything is executed.
    rows.forEach { require(it.size == columns.size) }

    // Only Oracle drivers with major version 4 or lower, inserting more than 7 columns, take this
    // path. Everything else binds every value.
    if (columns.size > 7 && DbServerType.identify(this) == DbServerType.ORACLE && metaData.driverMajorVersion <= 4) {
        // Some older versions of the Oracle JDBC driver is unable to support more than 7 bind variables,
        // so booleans, nulls and numbers are inlined into the SQL as far as needed.
        val booleanValueCount = rows[0].count { it is Boolean }
        // The counts come from the first row only, so the other rows are expected to have
        // booleans, nulls and numbers in the same columns.
        val nullValueCount = rows[0].count { it == null }
        val numericValueCount = rows[0].count { it is Int || it is Long }

        require(columns.size - booleanValueCount - nullValueCount - numericValueCount <= 7) {
            "Some older versions of the Oracle JDBC driver is unable to support more than 7 bind variables. Please upgrade the driver. Driver in use: ${metaData.driverName} ${metaData.driverVersion}"
        }

        // Worked example: 10 columns with 2 booleans, 2 nulls and 1 Int. 10-2=8 is over 7, but
        // 10-2-2=6 fits, so nulls are inlined and the Int stays bound.
        val (inlineBooleans, inlineNulls, inlineNumbers) =
                if (columns.size - booleanValueCount <= 7) Triple(true, false, false) else if (columns.size - booleanValueCount - nullValueCount <= 7) Triple(true, true, false) else if (columns.size - booleanValueCount - nullValueCount - numericValueCount <= 7) Triple(true, true, true) else throw IllegalStateException("Some older versions of the Oracle JDBC driver is unable to support more than 7 bind variables. Please upgrade the driver. Driver in use: ${metaData.driverName} ${metaData.driverVersion}")

        rows.forEach { values ->
            val bindArgs = ArrayList<Any?>()
            // The SQL is rebuilt for each row because inlined values make each row's text
            // different.
            val sqlStr = buildString {
                append("INSERT INTO ")
                // Table and column names go into the SQL text exactly as given. Only values are
                // bound as parameters.
                append(tableName)
                append(" (")
                columns.forEachIndexed { idx, columnName ->
                    if (idx > 0) append(", ")
                    append(columnName)
                }
                append(") VALUES (")
                values.forEachIndexed { idx, value ->
                    if (idx > 0) append(", ")
                    when {
                        // In this path booleans are always written inline as 1 or 0, whatever
                        // inlineBooleans says.
                        value is Boolean -> append(if (value) "1" else "0")
                        inlineNulls && value == null -> append("NULL")
                        // Int and Long print as plain digits, so they need no quoting when
                        // inlined.
                        inlineNumbers && value is Int -> append(value)
                        inlineNumbers && value is Long -> append(value)
                        else -> {
                            append("?")
                            bindArgs += value
                        }
                    }

                }
                append(")")
            }
            executeUpdate(sqlStr, bindArgs)
        }
    } else {
        // One SQL string with a ? per column is reused for every row. Each row still runs as its
        // own executeUpdate.
        val sqlStr = buildString {
            append("INSERT INTO ")
            append(tableName)
            append(" ")
            append(columns.joinToString(", ", "(", ")"))
            append(" VALUES ")
            append(columns.joinToString(", ", "(", ")", transform = { "?" }))
        }
        rows.forEach { bindArgs ->
            executeUpdate(sqlStr, bindArgs)
        }
    }
}

/** Convenience method to execute an update without manually having to close a statement
 * @throws SQLException
 */
@Deprecated(message = "Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.",
        replaceWith = ReplaceWith("executeUpdate(sqlStr, bindArgs.toList())"), level = DeprecationLevel.HIDDEN)
/**
 * The vararg elements are non-null Any, so null cannot be passed here. The list overload accepts
 * nulls.
 */
fun Connection.executeUpdate(sqlStr: String, vararg bindArgs: Any): Int = executeUpdate(sqlStr, bindArgs.toList())

/** Convenience method to execute an update without manually having to close a statement
 * @throws SQLException
 */
fun Connection.executeUpdate(sqlStr: String, bindArgs: List<Any?>? = null) =
        usePrepStatement(sqlStr, bindArgs) { prepStmt ->
            prepStmt.executeUpdate()
        }

/** Convenience method to execute a query without manually having to close the statement
 * @throws SQLException
 */
inline fun <R> Connection.executeQuery(sqlStr: String, bindArgs: List<Any?>? = null, block: (ResultSet) -> R): R =
        if (bindArgs.isNullOrEmpty()) createStatement().use { block(it.executeQuery(sqlStr)) } else usePrepStatement(sqlStr, bindArgs.toList()) { prepStmt ->
            block(prepStmt.executeQuery())
        }

/**
 * Convenience method to execute a query of which the only result actually used is the first result (as is the common case).
 * Therefore, the created Statement or PreparedStatement will be forward-read-only and optimized for speed.
 * @throws SQLException
 */
@Deprecated(message = "Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.",
        replaceWith = ReplaceWith("executeReadOnceQuery(sqlStr, bindArgs.toList(), block)"))
inline fun <R> Connection.executeReadOnceQuery(sqlStr: String, bindArgs: Array<Any>, block: (ResultSet) -> R): R =
        executeReadOnceQuery(sqlStr, bindArgs.toList(), block)

/**
 * Convenience method to execute a query of which the only result actually used is the first result (as is the common case).
 * Therefore, the created Statement or PreparedStatement will be forward-read-only and optimized for speed.
 * @throws SQLException
 */
inline fun <R> Connection.executeReadOnceQuery(sqlStr: String, bindArgs: List<Any?>? = null, block: (ResultSet) -> R): R =
        if (bindArgs.isNullOrEmpty()) createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY).use {
            // Without bind arguments a plain forward-only, read-only Statement is used. The
            // ResultSet is only valid inside the block.
            block(it.executeQuery(sqlStr))
        } else usePrepStatement(sqlStr, bindArgs, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY) { prepStmt ->
            block(prepStmt.executeQuery())
        }

/**
 * Convenience method to read an Int value from a query of which the only result actually used is the first result (as is the common case).
 * Therefore, the created Statement or PreparedStatement will be forward-read-only and optimized for speed.
 * @throws SQLException
 */
@Deprecated(message = "Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.",
        replaceWith = ReplaceWith("queryForInt(sqlStr, bindArgs.toList())"))
/**
 * With no arguments this delegates an empty list, which runs as a plain Statement.
 */
fun Connection.queryForInt(sqlStr: String, vararg bindArgs: Any?) = queryForInt(sqlStr, bindArgs.toList())

/**
 * Convenience method to read an Int value from a query of which the only result actually used is the first result (as is the common case).
 * Therefore, the created Statement or PreparedStatement will be forward-read-only and optimized for speed.
 * @throws SQLException
 */
fun Connection.queryForInt(sqlStr: String, bindArgs: List<Any?>? = null) = executeReadOnceQuery(sqlStr, bindArgs?.toList()) {
    // Only the first row is read. getInt returns 0 for SQL NULL, so wasNull tells NULL apart from
    // 0. No row and NULL both give null.
    it.next().let { hasRow -> if (hasRow) it.getInt(1).let { valRead -> if (it.wasNull()) null else valRead } else null }
}

/**
 * Convenience method to read a Long value from a query of which the only result actually used is the first result (as is the common case).
 * Therefore, the created Statement or PreparedStatement will be forward-read-only and optimized for speed.
 * @throws SQLException
 */
@Deprecated(message = "Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.",
        replaceWith = ReplaceWith("queryForLong(sqlStr, bindArgs.toList())"))
fun Connection.queryForLong(sqlStr: String, vararg bindArgs: Any?) = queryForLong(sqlStr, bindArgs.toList())

/**
 * Convenience method to read a Long value from a query of which the only result actually used is the first result (as is the common case).
 * Therefore, the created Statement or PreparedStatement will be forward-read-only and optimized for speed.
 * @throws SQLException
 */
fun Connection.queryForLong(sqlStr: String, bindArgs: List<Any?>? = null) = executeReadOnceQuery(sqlStr, bindArgs) {
    // Only the first row is read. getLong returns 0 for SQL NULL, so wasNull tells NULL apart from
    // 0. No row and NULL both give null.
    it.next().let { hasRow -> if (hasRow) it.getLong(1).let { valRead -> if (it.wasNull()) null else valRead } else null }
}

/**
 * Convenience method to read a String value from a query of which the only result actually used is the first result (as is the common case).
 * Therefore, the created Statement or PreparedStatement will be forward-read-only and optimized for speed.
 * @throws SQLException
 */
@Deprecated(message = "Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.",
        replaceWith = ReplaceWith("queryForString(sqlStr, bindArgs.toList())"))
fun Connection.queryForString(sqlStr: String, vararg bindArgs: Any?) = queryForString(sqlStr, bindArgs.toList())

/**
 * Convenience method to read a String value from a query of which the only result actually used is the first result (as is the common case).
 * Therefore, the created Statement or PreparedStatement will be forward-read-only and optimized for speed.
 * @throws SQLException
 */
fun Connection.queryForString(sqlStr: String, bindArgs: List<Any?>? = null) = executeReadOnceQuery(sqlStr, bindArgs) {
    // Only the first row is read. No row and SQL NULL both give null.
    it.next().let { hasRow -> if (hasRow) it.getString(1).let { valRead -> if (it.wasNull()) null else valRead } else null }
}

/**
 * Convenience method to collect unique String values from the first column of a query into a Set that maintains insertion order.
 * The created Statement or PreparedStatement will be forward-read-only.
 * Typically you'll want to use this method with a query that has a "SELECT DISTINCT" in it.
 * @throws SQLException
 */
@Deprecated(message = "Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.",
        replaceWith = ReplaceWith("collectStringSet(sqlStr, bindArgs.toList())"))
fun Connection.collectStringSet(sqlStr: String, vararg bindArgs: Any?) = collectStringSet(sqlStr, bindArgs.toList())

/**
 * Convenience method to collect unique String values from the first column of a query into a Set that maintains insertion order.
 * The created Statement or PreparedStatement will be forward-read-only.
 * Typically you'll want to use this method with a query that has a "SELECT DISTINCT" in it.
 * @throws SQLException
 */
fun Connection.collectStringSet(sqlStr: String, bindArgs: List<Any?>? = null): Set<String> = executeReadOnceQuery(sqlStr, bindArgs) {
    // Duplicate values collapse, and the order of first appearance is kept.
    LinkedHashSet<String>().also { accumulator -> while (it.next()) accumulator += it.getString(1) }
}

/**
 * Convenience method to collect unique long values from the first column of a query into an ImmutableLongSet.
 * The created Statement or PreparedStatement will be forward-read-only.
 * Typically you'll want to use this method with a query that has a "SELECT DISTINCT" in it.
 * @throws SQLException
 */
@Deprecated(message = "Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.",
        replaceWith = ReplaceWith("collectUniqueLongs(sqlStr, bindArgs.toList())"))
fun Connection.collectUniqueLongs(sqlStr: String, vararg bindArgs: Any?) = collectUniqueLongs(sqlStr, bindArgs.toList())

/**
 * Convenience method to collect unique long values from the first column of a query into an ImmutableLongSet.
 * The created Statement or PreparedStatement will be forward-read-only.
 * Typically you'll want to use this method with a query that has a "SELECT DISTINCT" in it.
 * @throws SQLException
 */
fun Connection.collectUniqueLongs(sqlStr: String, bindArgs: List<Any?>? = null): ImmutableLongSet = executeReadOnceQuery(sqlStr, bindArgs) {
    // getLong returns 0 for SQL NULL, so a NULL row adds 0 to the set.
    ImmutableLongSet.Builder().also { accumulator -> while (it.next()) accumulator.add(it.getLong(1)) }.build()
}

/** Convenience method for getting nullable longs from ResultSets.
 * @throws SQLException will pass through any SQLException
 */
fun ResultSet.getNullableLong(idx: Int) = getLong(idx).let { if (wasNull()) null else it }

/** Convenience method for getting nullable longs from ResultSets.
 * @throws SQLException will pass through any SQLException
 */
fun ResultSet.getNullableLong(column: String) = getLong(column).let { if (wasNull()) null else it }

/** Convenience method to map all records and then close the ResultSet.
 * @throws SQLException will pass through any SQLException
 */
inline fun <R> ResultSet.map(mapFunc: (ResultSet) -> R): List<R> = use {
    // The ResultSet is closed afterwards, even if mapFunc throws.
    ArrayList<R>().also { accumulator ->
        while (it.next()) {
            accumulator += mapFunc(it)
        }
    }
}

/** Convenience method to mapNotNull all records and then close the ResultSet.
 * @throws SQLException will pass through any SQLException
 */
inline fun <R> ResultSet.mapNotNull(mapFunc: (ResultSet) -> R?): List<R> = use {
    ArrayList<R>().also { accumulator ->
        while (it.next()) {
            // Rows for which mapFunc returns null are skipped.
            mapFunc(it)?.also { accumulator += it }
        }
    }
}

/**
 * Convenience method to repeat the block when a deadlock is encountered in multi-threaded row locking scenarios.
 * @throws SQLException will pass through SQLException
 */
inline fun <R> Connection.repeatOnDeadlock(block: () -> R): R {
    // This retries without limit until the block returns or throws something other than a
    // deadlock, so the block must be safe to run again from the start.
    while (true) {
        try {
            return block()
        } catch (e: SQLException) {
            // These are the vendor deadlock codes: PostgreSQL SQLState 40P01, Oracle ORA-00060,
            // SQL Server 1205, DB2 -911 and MySQL 1213. Any other server type never retries.
            val retry = DbServerType.identify(this).let {
                when (it) {
                    DbServerType.POSTGRESQL -> e.errorCode == 0 && e.sqlState == "40P01"
                    DbServerType.ORACLE -> e.errorCode == 60
                    DbServerType.MSSQL -> e.errorCode == 1205
                    DbServerType.DB2 -> e.errorCode == -911
                    DbServerType.MYSQL -> e.errorCode == 1213
                    else -> false
                }
            }
            if (!retry) throw e else {
                // The failed transaction is rolled back before retrying so the block starts clean.
                // In auto-commit mode there is nothing to roll back.
                rollbackIfApplicable()
                // Yielding gives the competing thread a chance to finish before the block runs
                // again.
                Thread.yield()
            }
        }
    }
}

/** Convenience method to check if at least one row exists without manually having to close a resources
 * @throws SQLException
 */
fun Connection.queryForExists(sqlStr: String, bindArgs: List<Any?>? = null) = executeReadOnceQuery(sqlStr, bindArgs) { it.next() }

/** Convenience method to check if at least one row exists without manually having to close a resources
 * @throws SQLException
 */
@Deprecated(message = "Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.",
        replaceWith = ReplaceWith("queryForExists(sqlStr, bindArgs.toList())"), level = DeprecationLevel.HIDDEN)
/**
 * The vararg elements are non-null Any, so null cannot be passed here. The list overload accepts
 * nulls.
 */
fun Connection.queryForExists(sqlStr: String, vararg bindArgs: Any): Boolean = queryForExists(sqlStr, bindArgs.toList())
