/*
 * Reads and writes per-table stamps in the istablestamps table over the Maximo database
 * connection. stampForTable fetches one row by table name. save upserts a batch, inserting missing
 * names and updating rows whose stamp changed, then commits once. Both map rows through readRow,
 * so a blank stored stamp reads back as null.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.db.DbConnectionAccessor
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.notify.util.executeReadOnceQuery
import com.vallezo.maximo.notify.util.usePrepStatement
import psdi.mbo.MaxSequence
import psdi.server.MXServer
import java.sql.ResultSet
import java.sql.Timestamp

object TableStampRepo {
    /**
     * Resolved from DbConnectionManager on every access rather than cached.
     */
    private val dbAccessor: DbConnectionAccessor
        get() = DbConnectionManager.getInstance().maximoConnection

    /**
     * Returns null when no row matches; with several matches, only the first row read is used.
     */
    fun stampForTable(tableName: String): TableStamp? =
        dbAccessor.useConn { conn ->
            conn.executeReadOnceQuery(
                "SELECT * FROM istablestamps WHERE tablename = ?",
                listOf(tableName)
            ) { rs ->
                if (rs.next()) readRow(rs)
                else null
            }
        }

    /**
     * One lookup, one insert and one update statement are prepared up front and reused for every
     * item, so a batch of N stamps runs N lookups plus at most N writes.
     */
    fun save(data: Collection<TableStamp>) {
        dbAccessor.useConn { conn ->
            conn.usePrepStatement(
                "SELECT * FROM istablestamps WHERE tablename = ?",
                listOf(""),
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY
            ) { lookupStmt ->
                conn.usePrepStatement(
                    "INSERT INTO istablestamps (stamp, tablename, changedate, tablestampsid) VALUES (?,?,?,?)",
                    listOf("", "")
                ) {  insertStmt ->
                    conn.usePrepStatement(
                        "UPDATE istablestamps SET stamp = ?, changedate = ? WHERE tablename = ?",
                        listOf("", "")
                    ) { updateStmt ->
                        for (datum in data) {
                            lookupStmt.setString(1, datum.tableName)
                            val existingRecord = lookupStmt.executeQuery().let { rs ->
                                if (rs.next()) readRow(rs)
                                else null
                            }

                            // The comparison runs after readRow's blank-to-null mapping. A stored
                            // blank stamp with datum.stamp null is left alone, but datum.stamp ""
                            // differs from that null and rewrites "". A null datum stamp is stored
                            // as an empty string.
                            if (existingRecord == null) {
                                insertStmt.setString(1, datum.stamp ?: "")
                                insertStmt.setString(2, datum.tableName)
                                insertStmt.setTimestamp(3, Timestamp(MXServer.getMXServer().date.time))
                                // The primary key comes from Maximo's sequence for
                                // ISTABLESTAMPS.TABLESTAMPSID, drawn on the same connection.
                                insertStmt.setLong(4, MaxSequence.generateKey(conn, "ISTABLESTAMPS", "TABLESTAMPSID"))
                                insertStmt.executeUpdate()
                            } else if (existingRecord.stamp != datum.stamp) {
                                updateStmt.setString(1, datum.stamp ?: "")
                                updateStmt.setTimestamp(2, Timestamp(MXServer.getMXServer().date.time))
                                updateStmt.setString(3, datum.tableName)
                                updateStmt.executeUpdate()
                            }
                        }
                    }
                }
            }
            // A single commit call follows the whole batch rather than one per row.
            conn.commitIfApplicable()
        }
    }

    private fun readRow(rs: ResultSet): TableStamp {
        return TableStamp(
            tableName = rs.getString("tablename"),
            stamp = rs.getString("stamp")
                .takeUnless { it.isNullOrBlank() }
        )
    }
}
