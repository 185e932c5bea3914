package com.vallezo.maximo.notify.util.db

import com.vallezo.maximo.notify.util.ImmutableLongSet
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.collectUniqueLongs
import com.vallezo.maximo.notify.util.commitIfApplicable

import java.io.Reader
import java.sql.Clob
import java.sql.Connection
import java.sql.Date
import java.sql.ResultSet
import java.sql.Timestamp

/**
 * Binds each arg by runtime type to its 1-based JDBC position; statement and result set close when
 * block returns, so block must read all rows inside.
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
        prepStmt.executeQuery().use { block(it) }
    }
}

/**
 * Collects the matching ids first, then deletes them one by one; a failing id is recorded as not
 * deleted and the loop continues.
 */
fun DbConnectionAccessor.deleteIteratively(tableName: String,
                                           uniqueIdName: String,
                                           whereClause: String?,
                                           bindArgs: Array<Any>,
                                           cascaseBlock: DataUtils.CascadeDeletion? = null): DbConnectionAccessor.DeletionResult {
    var clause = whereClause
    // A null or blank clause matches every row.
    if (clause.isNullOrBlank()) {
        clause = "1=1"
    }
    val deletedIds = ImmutableLongSet.Builder()
    val notDeletedIds = ImmutableLongSet.Builder()
    useConn { conn ->
        val idSet = conn.collectUniqueLongs(
            "SELECT $uniqueIdName FROM $tableName WHERE $clause",
            *bindArgs
        )
        conn.prepareStatement("DELETE FROM $tableName WHERE $uniqueIdName = ?").use { prepStmt ->
            idSet.forEach { id ->
                try {
                    // Children are removed first; if that throws, the parent row stays and its id
                    // counts as not deleted.
                    cascaseBlock?.deleteChildrenOf(id)
                    prepStmt.setLong(1, id)
                    prepStmt.execute()
                    // Committing each row keeps earlier deletions when a later one fails.
                    conn.commitIfApplicable()
                    deletedIds.add(id)
                } catch (e: Exception) {
                    notDeletedIds.add(id)
                    NotifyConstants.INFORMER_LOGGER.debug("$tableName data deletion was failed for $uniqueIdName:$id.", e)
                }
            }
        }
    }
    return DbConnectionAccessor.DeletionResult(
        deletedIds.build(),
        notDeletedIds.build()
    )
}
