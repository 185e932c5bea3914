/*
 * Deletes out-of-scope catalog data rows at or below a sequence threshold, per catalog and
 * language. For each catalog it reads the partitions that have data in the current revision. It
 * then derives thresholds from the lowest device sequence and the predownload end sequence. Rows
 * in each partition are deleted first, then rows with no partition. A threshold below 1 deletes
 * every out-of-scope row of that group. identifyThreshold supplies every threshold through the
 * passed connection, while deletes go through deleteIteratively on the Maximo connection.
 */
package com.vallezo.maximo.notify.util

import com.vallezo.maximo.notify.Catalog.PartitionType
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.notify.util.db.deleteIteratively
import java.sql.Connection
import psdi.mbo.MboRemote
import psdi.mbo.MboSetRemote
import psdi.mbo.SqlFormat
import psdi.util.logging.MXLogger

object CatalogDataCleanupUtil {

    fun purgeOldDeletes(logger: MXLogger, conn: Connection, catalogSet: MboSetRemote) {
        // These language codes drive both delete loops, so each catalog is processed once for
        // every language.
        val supportedLanguages = NotifyUtil.getLangCodes()
        val dbAccessor = DbConnectionManager.getInstance().maximoConnection

        // Each catalog keeps its own deleted count, which starts at 0 for every catalog.
        catalogSet.asSequence()
            .forEach { catalog ->

                var numDeleted = 0L

                // SqlFormat fills :catalogid and :revision from the current catalog record.
                val sql = SqlFormat(catalog,
                    """
                    SELECT DISTINCT partitionname FROM iscatalogdata
                    WHERE catalogid = :catalogid AND revision = :revision
                    AND partitionname IS NOT NULL
                    """.trimIndent()
                ).format()
                // Only partitions that have data rows in this revision are visited.
                val allPartitions = conn.collectStringSet(sql)

                // valueOf throws if the stored type is not one of the enum's names.
                val partitionType = PartitionType.valueOf(catalog.getString("PARTITIONTYPE"))

                //Unpartitioned Records should only be dropped if no longer required by any partition or Predownload boundary
                val unpartitionedThresholds = when (partitionType) {
                    // These types get one unpartitioned threshold per language. A partitioned
                    // catalog gets an empty map, so the later lookups find nothing there.
                    PartitionType.UNPARTITIONED, PartitionType.BOTH -> {
                        supportedLanguages.associateWith {
                            identifyThreshold(conn, catalog, it, null)
                        }
                    }
                    PartitionType.PARTITIONED -> {
                        emptyMap<String, Long>()
                    }
                }

                // The partition threshold queries run once for every language and partition pair.
                for (langCode in supportedLanguages) {
                    for (partitionName in allPartitions) {

                        //Check Device Boundaries for Partition
                        val datasetThreshold = identifyThreshold(
                            conn, catalog, langCode, partitionName
                        )

                        // When the unpartitioned threshold is positive it caps the partition's
                        // threshold. For example, dataset 50 and unpartitioned 30 give 30, while a
                        // dataset threshold of 0 stays 0 whatever the cap.
                        val effectiveThreshold = when (partitionType) {
                            PartitionType.UNPARTITIONED, PartitionType.BOTH -> {
                                val ct = unpartitionedThresholds[langCode] //we can only purge what everyone has consumed
                                if (ct != null && ct > 0) datasetThreshold.coerceAtMost(ct) else datasetThreshold
                            }
                            PartitionType.PARTITIONED -> datasetThreshold
                        }

                        if (effectiveThreshold < 1) {
                            //No device or predownload uses this Partition/Lang pair - purge all its out-of-scope records
                            val inArgs = arrayOf<Any?>(catalog.uniqueIDValue, catalog.getLong("REVISION"), langCode, partitionName, false)
                            val queryWithDatasetThres = """
                                    catalogid = ? AND revision = ?
                                    AND langcode = ? AND partitionname = ?
                                    AND inscope = ?  """.trimIndent()
                            // Counts only the ids that the helper reports as successfully deleted.
                            numDeleted += dbAccessor.deleteIteratively(
                                "iscatalogdata", "catalogdataid", queryWithDatasetThres, inArgs
                            ).successfulDeletedIds.size().toLong()
                        } else {
                            //Purge Out-of-Scope records for Partition/Lang pair that are unused
                            val inArgs = arrayOf<Any?>(catalog.uniqueIDValue, catalog.getLong("REVISION"), langCode, partitionName, false,
                                effectiveThreshold)
                            // Adds sequence <= threshold, so rows at the threshold itself are
                            // removed too; with threshold 25, sequence 25 is deleted and 26 stays.
                            val queryWithDatasetThres = """
                                    catalogid = ? AND revision = ?
                                    AND langcode = ? AND partitionname = ?
                                    AND inscope = ? AND sequence <= ?""".trimIndent()
                            numDeleted += dbAccessor.deleteIteratively(
                                "iscatalogdata", "catalogdataid", queryWithDatasetThres, inArgs
                            ).successfulDeletedIds.size().toLong()
                        } //datasetThreshold is still 1 or higher - delete any records consumed by the latest Partition now
                    }
                }//end partition loop

                for (langCode in supportedLanguages) {
                    // A partitioned catalog has no entries in the map, so 0 is used and every
                    // out-of-scope unpartitioned row of each language is deleted.
                    val effectiveThreshold = unpartitionedThresholds[langCode] ?: 0L
                    if (effectiveThreshold < 1) {
                        //Purge Out-of-Scope unpartitioned records for this language
                        val inArgs = arrayOf<Any?>(catalog.uniqueIDValue, catalog.getLong("REVISION"), langCode, false)
                        val queryNoDatasetThres = """
                                catalogid = ? AND revision = ?
                                AND langcode = ? AND partitionname IS NULL
                                AND inscope = ?""".trimIndent()
                        numDeleted += dbAccessor.deleteIteratively(
                            "iscatalogdata", "catalogdataid", queryNoDatasetThres, inArgs
                        ).successfulDeletedIds.size().toLong()
                    } else {
                        //Purge Out-of-Scope unpartitioned records for this language that are unused
                        val inArgs = arrayOf<Any?>(catalog.uniqueIDValue, catalog.getLong("REVISION"), langCode, false,
                            effectiveThreshold)
                        // Same bounded delete as for partitions, but limited to rows that have no
                        // partition name.
                        val queryWithDatasetThres = """
                                catalogid = ? AND revision = ?
                                AND langcode = ? AND partitionname IS NULL
                                AND inscope = ? AND sequence <= ?""".trimIndent()
                        numDeleted += dbAccessor.deleteIteratively(
                            "iscatalogdata",
                            "catalogdataid",
                            queryWithDatasetThres,
                            inArgs
                        ).successfulDeletedIds.size().toLong()
                    } //datasetThreshold is still 1 or higher - delete any records consumed by the latest Partition now
                }

                // Because && binds before ||, debug logging alone is enough to log the count, even
                // when it is 0.
                if (numDeleted > 0L && logger.isInfoEnabled || logger.isDebugEnabled) {
                    logger.info(
                        String.format(
                            "For Catalog %1\$s:%2\$s, deleted %3\$d out-of-scope records from ISCATALOGDATA unneeded by any current or future devices",
                            catalog.getString("NOTIFY.NOTIFYNUM"), catalog.getString("CATALOG"), numDeleted
                        )
                    )
                } //end catalog loop
            }
    }

    /**
     * Returns the sequence up to which out-of-scope rows for a catalog revision, language and
     * partition (null meaning unpartitioned) may be purged, or 0 when neither devices nor a
     * predownload reference them.
     */
    private fun identifyThreshold(conn: Connection, catalog: MboRemote, langCode: String, partitionName: String?): Long {
        // A null partition needs IS NULL, since comparing with = would match no rows.
        val sql = if (partitionName == null) {
            val sql = SqlFormat(catalog,
                """
                            SELECT MIN(sequence)
                            FROM iscatalogdevice
                            WHERE catalogid = :catalogid AND revision = :revision
                            AND langcode = :1 AND partitionname IS NULL
                            """.trimIndent()
            )

            sql.setObject(1, "ISCATALOGDEVICE", "LANGCODE", langCode)
            sql
        } else {
            val sql = SqlFormat(catalog,
                """
                            SELECT MIN(sequence)
                            FROM iscatalogdevice
                            WHERE catalogid = :catalogid AND revision = :revision
                            AND langcode = :1 AND partitionname = :2
                            """.trimIndent()
            )
            sql.setObject(1, "ISCATALOGDEVICE", "LANGCODE", langCode)
            sql.setObject(2, "ISCATALOGDEVICE", "PARTITIONNAME", partitionName)
            sql
        }.format()

        // A null result counts as 0, as when MIN runs over no matching device rows.
        val lowestDeviceSeq = conn.queryForLong(sql) ?: 0L

        val predownloadSql = if (partitionName == null) {
            val predownloadSql = SqlFormat(catalog,
                """
                            SELECT seqend FROM iscatpreload
                            WHERE catalogid = :catalogid AND revision = :revision
                            AND langcode = :1 AND partitionname IS NULL
                            """.trimIndent()
            )

            predownloadSql.setObject(1, "ISCATALOGDEVICE", "LANGCODE", langCode)
            predownloadSql
        } else {
            val predownloadSql = SqlFormat(catalog,
                """
                            SELECT seqend FROM iscatpreload
                            WHERE catalogid = :catalogid AND revision = :revision
                            AND langcode = :1 AND partitionname = :2
                            """.trimIndent()
            )

            predownloadSql.setObject(1, "ISCATALOGDEVICE", "LANGCODE", langCode)
            predownloadSql.setObject(2, "ISCATALOGDEVICE", "PARTITIONNAME", partitionName)
            predownloadSql
        }.format()

        // The same null-to-0 rule applies to the predownload end sequence.
        val highestPrepageSeq = conn.queryForLong(predownloadSql) ?: 0L

        // Values below 1 count as absent. When both are present the smaller one wins; for example,
        // device 40 and predownload 25 give 25.
        return if (lowestDeviceSeq < 1L && highestPrepageSeq < 1) {
            // UNUSED
            0
        } else if (lowestDeviceSeq < 1L) {
            //Only use Predownload - value can never be negative
            highestPrepageSeq
        } else if (highestPrepageSeq < 1) {
            //Only use lowest device record - guaranteed to exist
            lowestDeviceSeq
        } else {
            //choose lowest value from each subquery
            highestPrepageSeq.coerceAtMost(lowestDeviceSeq)
        }
    }

}
