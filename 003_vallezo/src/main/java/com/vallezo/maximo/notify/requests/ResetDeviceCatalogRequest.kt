/*
 * Removes catalog-device rows for the session's device under one notification profile, optionally
 * narrowed by catalog names, partitions and language codes. The device's unique ID is resolved
 * once, when the request is built. When invoked, each ISNOTIFY row matching the profile is visited
 * as the system user. For each one, a filter is built from the optional lists; every matching
 * catalog-device row is flagged ISDEVICERESET and then deleted.
 */
package com.vallezo.maximo.notify.requests

import com.vallezo.maximo.notify.security.SessionInfo
import com.vallezo.maximo.notify.util.MboSetRemoteClosableWrapper
import com.vallezo.maximo.notify.util.MboUtil
import com.vallezo.maximo.notify.util.NotifyFault
import com.vallezo.maximo.notify.util.StringUtils
import com.vallezo.maximo.notify.util.asSequence
import com.vallezo.maximo.notify.util.getNewMboSet
import java.rmi.RemoteException
import kotlin.io.use
import psdi.mbo.MboConstants
import psdi.mbo.SqlFormat
import psdi.server.MXServer
import psdi.util.MXException

class ResetDeviceCatalogRequest(
        val session: SessionInfo,
        val profileName: String,
        val catalogs: List<String>?,
        val langCodes: List<String>?,
        val partitions: MutableList<String>?
    ) {

    /**
     * The device set is only needed to look up the ID and is closed right after the lookup.
     */
    private val deviceId = getNewMboSet("ISDEVICE", discardable = true).let { deviceSet ->
        MboSetRemoteClosableWrapper(deviceSet).use {
            session.getDevice(deviceSet).uniqueIDValue
        }
    }

    @Throws(MXException::class, RemoteException::class, NotifyFault::class)
    operator fun invoke() {
        val sqlf = SqlFormat("notifynum = :1").apply {
            setObject(1, "ISNOTIFY", "NOTIFYNUM", profileName)
        }
        MboUtil.visitMbos(MXServer.getMXServer().systemUserInfo, "ISNOTIFY", sqlf.format()) {

            val deviceRelatedCatalogs = it.getMboSet("CATALOG")
            if (!catalogs.isNullOrEmpty()) {
               // Single quotes are doubled before joining, so a name such as O'Hare becomes the
               // literal 'O''Hare' inside an IN list like ('a','O''Hare').
               deviceRelatedCatalogs.setWhere(SqlFormat("catalog IN " + StringUtils.join(catalogs.map { c -> c.replace("'", "''") }, "(", "'", ",", "'", ")")).format())
            }

            val partitionSql = StringBuilder("")
            // An entry of "null" or "NULL" means rows with no partition. Those entries are removed
            // from the caller's list, so ["null","P1"] gives "partitionname IS NULL OR
            // partitionname IN ('P1')".
            if (!partitions.isNullOrEmpty() && (partitions.contains("null") || partitions.contains("NULL"))) {
                partitionSql.append("partitionname IS NULL")
                partitions.remove("null")
                partitions.remove("NULL")
            }
            if (!partitions.isNullOrEmpty()) {
                if (!StringUtils.isEmpty(partitionSql.toString())) {
                    partitionSql.append(" OR ")
                }
                partitionSql.append("partitionname IN ").append(StringUtils.join(partitions.map { p -> p.replace("'", "''") }, "(", "'", ",", "'", ")"))
            }

            val langCodeSql = StringBuilder("")
            if (!langCodes.isNullOrEmpty()) {
                langCodeSql.append("langcode IN ").append(StringUtils.join(langCodes.map { l -> l.replace("'", "''") }, "(", "'", ",", "'", ")"))
            }

            // The partition clause is wrapped in parentheses so its OR cannot escape the AND, e.g.
            // "devicekey = :1 AND (partitionname IS NULL OR partitionname IN ('P1')) AND langcode
            // IN ('EN')".
            val fullSql = StringBuilder("devicekey = :1")
            if (!StringUtils.isEmpty(partitionSql.toString())) {
                fullSql.append(" AND (").append(partitionSql).append(")")
            }

            if (!StringUtils.isEmpty(langCodeSql.toString())) {
                fullSql.append(" AND ").append(langCodeSql)
            }

            deviceRelatedCatalogs.asSequence().forEach {
                val catalogdevices = it.getMboSet("CATALOGDEVICE")
                val format = SqlFormat(fullSql.toString())
                format.setLong(1, deviceId)
                catalogdevices.setWhere(format.format())

                catalogdevices.asSequence().forEach {
                    // Each row is flagged as reset before deleteAll runs on the same set, and both
                    // steps skip access checks.
                    it.setValue("ISDEVICERESET", true, MboConstants.NOACCESSCHECK)
                }

                catalogdevices.deleteAll(MboConstants.NOACCESSCHECK);
            }
        }
    }
}
