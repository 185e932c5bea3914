/*
 * Two database helpers for the catalog preload cron task: one reads the distinct in-scope
 * partition names of a catalog revision, the other deletes preload records whose partition is not
 * in that set. The cron calls them in that order, so the set returned by the first decides what
 * the second removes.
 */
@file:JvmName("CatalogPreloadCronTaskKt")

package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.util.collectStringSet
import com.vallezo.maximo.notify.util.use
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import java.rmi.RemoteException
import psdi.mbo.SqlFormat
import psdi.server.MXServer

@Throws(RemoteException::class)
fun identifyActivePartitions(catalogId: Long, catalogRevision: Long): Set<String> {
    val connection = DbConnectionManager.getInstance().maximoConnection
    return connection.useConn { conn ->
        val sql = """SELECT DISTINCT partitionname
|FROM iscatalogdata
|WHERE catalogid = ? AND revision = ? AND inscope = ? AND partitionname IS NOT NULL""".trimMargin()
        // The true argument binds the inscope filter, and rows with a null partition name are
        // excluded, so unpartitioned data never appears here.
        conn.collectStringSet(sql, catalogId, catalogRevision, true)
    }
}

fun deleteDefunctPartitions(catalogId: Long, catalogRevision: Long, activePartitions: Set<String>) {
    val connection = DbConnectionManager.getInstance().maximoConnection
    connection.useConn { conn ->
        val existingPreloadedPartitionsSql = """SELECT partitionname
                            |FROM iscatpreload
                            |WHERE catalogid = ? AND revision = ? AND partitionname IS NOT NULL""".trimMargin()
        val existingPreloadedPartitions = conn.collectStringSet(existingPreloadedPartitionsSql, catalogId, catalogRevision)
        // Set difference: existing {A, B} minus active {B} leaves {A}, the only partition deleted.
        val defunctPreloadedPartitions = existingPreloadedPartitions - activePartitions
        for (defunctPartition in defunctPreloadedPartitions) {
            MXServer.getMXServer()
                .getMboSet("ISCATPRELOAD", MXServer.getMXServer().systemUserInfo).use {
                    // The filter has no revision condition, so matching preload rows of any
                    // revision of this catalog are removed.
                    val where = SqlFormat("catalogid = :1 AND partitionname = :2")
                    where.setLong(1, catalogId)
                    where.setObject(2, "ISCATPRELOAD", "PARTITIONNAME", defunctPartition)
                    it.setWhere(where.format())
                    it.deleteAll()
                    // deleteAll only marks the rows; save writes the deletes.
                    it.save()
                }
        }
    }
}
