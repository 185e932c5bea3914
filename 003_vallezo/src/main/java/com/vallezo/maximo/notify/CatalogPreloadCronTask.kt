package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.Catalog.PartitionType
import com.vallezo.maximo.notify.queue.catalog.EvalContext
import com.vallezo.maximo.notify.queue.catalog.EvalFlags
import com.vallezo.maximo.notify.queue.catalog.GsonFactory
import com.vallezo.maximo.notify.queue.catalog.JobConfig
import com.vallezo.maximo.notify.queue.catalog.JobPreload
import com.vallezo.maximo.notify.queue.catalog.PreloadParams
import com.vallezo.maximo.notify.util.MaximoVersion
import com.vallezo.maximo.notify.util.MboInterface
import com.vallezo.maximo.notify.util.NotifyUtil
import com.vallezo.maximo.notify.util.asSequence
import com.vallezo.maximo.notify.util.getNewMboSet
import com.vallezo.maximo.notify.util.use
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import java.rmi.RemoteException
import psdi.mbo.MboConstants
import psdi.mbo.SqlFormat
import psdi.server.MXServer
import psdi.server.SimpleCronTask
import psdi.util.MXException

/**
 * @startuml
 * actor "Maximo Cron Task" as cron
 * entity "Catalog" as C
 * entity "CatPreload" as CP
 * entity "Catalog Data" as D
 * entity "Job" as J
 * entity "JobEngine" as JE
 *
 * == Preload Notification Documents ==
 * cron -> C: initiate cron task
 * cron -> C: filter to catalogs where preload=true
 * loop foreach
 * cron -> C: get latest revision number
 * cron -> D: determine number of partitions for catalog
 * cron -> D: determine language codes for each partition
 * loop foreach partition/language code pair
 * C-> CP: determine seqEnd for a preload revision
 * loop delta = (current rev seqEnd) - (prev rev seqEnd)
 * cron -> C: delta > threshold?
 * cron -> J: doPreload() job
 * JE -> J: execute job
 * end
 * end
 *
 * == (Unpartitioned datasets) ==
 * alt catalog partition type is UNPARTITIONED or BOTH
 * loop foreach unpartitioned language code
 * C-> CP: determine seqEnd for a preload revision\nwhere partitionname is null
 * loop delta = (current rev seqEnd) - (prev rev seqEnd)
 * cron -> C: delta > threshold?
 * cron -> J: doPreload() job
 * JE -> J: execute job
 * end
 * end
 * end
 *
 * @enduml
 */
class CatalogPreloadCronTask : SimpleCronTask() {
    /**
     * Preloads needed are gathered across every catalog first, then dispatched in one call, and
     * only then is database generation queued for the affected notifications.
     */
    override fun cronAction() {
        val logger = cronTaskLogger
        try {
            val userInfo = runasUserInfo
            val mxServer = MXServer.getMXServer()
            val catalogSet = mxServer.getMboSet("ISCATALOG", userInfo)
            val allPreloadsNeeded: MutableList<CatalogDatasetIdentifier> = mutableListOf()
            catalogSet.use {
                catalogSet.setFlag(MboConstants.DISCARDABLE, true)
                // Only catalogs flagged both for preload and as initialized are considered.
                catalogSet.setWhere("preload = :yes AND initialized = :yes")
                catalogSet.reset()
                for (catalog in catalogSet.asSequence()) {

                    val catalogId = catalog.getLong("CATALOGID")
                    val catalogRevision = catalog.getLong("REVISION")
                    val deltaThreshold = catalog.getLong("PRELOADTHRESHOLD")
                    // An unrecognised PARTITIONTYPE makes valueOf throw, which the
                    // RuntimeException handler catches, ending the whole run rather than skipping
                    // one catalog.
                    val partitionType = PartitionType.valueOf(catalog.getString("PARTITIONTYPE"))
                    // A set, so each dataset is listed once; later removal works only if
                    // CatalogDatasetIdentifier equality matches on these four values.
                    val preloadsNeeded = mutableSetOf<CatalogDatasetIdentifier>()



                    val activePartitions = identifyActivePartitions(catalogId, catalogRevision)
                    // Defunct partitions are cleared before counting, so a partition with no
                    // in-scope data gets neither a preload job nor a threshold check.
                    deleteDefunctPartitions(catalogId, catalogRevision, activePartitions)


                    /*
                     Start by assuming we have to regenerate a preload for every single partition/dataset that still
                     has records that are "in scope".
                     */
                    preloadsNeeded.addAll(NotifyUtil.getLangCodes().flatMap { langCode ->
                        activePartitions.map { partitionName ->
                            CatalogDatasetIdentifier(
                                catalogId, catalogRevision, langCode, partitionName
                            )
                        }
                    })

                    /*
                     Depending on the partition type of the catalog, we might also need the preloads for the datasets
                     that are entirely unpartitioned. In the BOTH or UNPARTITIONED scenario we will need to always
                     include these, since they do not belong to any partition but belong to ALL partitions!
                     */
                    when (partitionType) {
                        PartitionType.UNPARTITIONED, PartitionType.BOTH -> {
                            // Unpartitioned datasets use a null partition name, which is also how
                            // an existing unpartitioned preload is matched for removal below.
                            preloadsNeeded.addAll(NotifyUtil.getLangCodes().map { langCode ->
                                CatalogDatasetIdentifier(catalogId, catalogRevision, langCode, null)
                            })
                        }
                        else -> {
                            // Do nothing
                        }
                    }

                    /*
                     Next, apply the delta threshold evaluation.

                     First, get a direct connection to the database so that the COUNT(*) operations can be run
                     directly instead of through MBOs for each one.

                     For every catpreload document that already exists for this catalog, count the records of that
                     dataset that come after the SEQEND included in that preload doc. If that count is below the
                     delta threshold, boot that pair from the preloadsNeeded list.
                     */
                    val connection = DbConnectionManager.getInstance().maximoConnection
                    val catPreSet = catalog.getMboSet("CATPRELOAD") //have to go through the catalog itself
                    for (catPre in catPreSet.asSequence()) {
                        val existingPartName = when {
                            catPre.isNull("PARTITIONNAME") -> null
                            else -> catPre.getString("PARTITIONNAME")
                        }
                        val catPreSeqEnd = catPre.getLong("SEQEND")
                        val catPreLangCode = catPre.getString("LANGCODE")
                        val revDelta = when {
                            // A null or empty stored partition name is counted against rows whose
                            // partitionname IS NULL.
                            existingPartName.isNullOrEmpty() -> {
                                //noinspection SqlResolve
                                val sql =
                                    SqlFormat("""SELECT COUNT(*)
                                        |FROM iscatalogdata
                                        |WHERE catalogid = :1 AND revision = :2 AND langcode = :3
                                        |AND partitionname IS NULL AND sequence > :4""".trimMargin())
                                sql.setLong(1, catalogId)
                                sql.setLong(2, catalogRevision)
                                sql.setObject(3, "ISCATALOGDATA", "LANGCODE", catPreLangCode)
                                sql.setLong(4, catPreSeqEnd)
                                // A null count is treated as zero new records.
                                connection.queryForLong(sql.format()) ?: 0L
                            }
                            else -> {
                                //noinspection SqlResolve
                                val sql =
                                    SqlFormat("""SELECT COUNT(*)
                                        |FROM iscatalogdata
                                        |WHERE catalogid = :1 AND revision = :2 AND langcode = :3
                                        |AND partitionname = :4 AND sequence > :5""".trimMargin())
                                sql.setLong(1, catalogId)
                                sql.setLong(2, catalogRevision)
                                sql.setObject(3, "ISCATALOGDATA", "LANGCODE", catPreLangCode)
                                sql.setObject(4, "ISCATALOGDATA", "PARTITIONNAME", existingPartName)
                                sql.setLong(5, catPreSeqEnd)
                                connection.queryForLong(sql.format()) ?: 0L
                            }
                        }
                        // Strictly less, so a delta equal to the threshold still regenerates. With
                        // a threshold of 100, 99 new records skip regeneration and 100 trigger it.
                        // A threshold of 0 never skips, because a count is never negative.
                        // Datasets with no existing preload row are never removed here, so they
                        // are always regenerated.
                        if (revDelta < deltaThreshold) {
                            preloadsNeeded.remove(
                                CatalogDatasetIdentifier(
                                    catalogId, catalogRevision, catPreLangCode, existingPartName
                                )
                            )
                        }
                    }



                    allPreloadsNeeded.addAll(preloadsNeeded)
                }
            }


            /*
             At this point we now have our final list of all of the preloads that we need to generate, across all catalogs.
             So we proceed now to iterate through the list of all pairs and actually fire the doPreloads() job.
             */
            val evalContext = EvalContext(userInfo).setFlag(EvalFlags.SCHEDULED)
            val gson = GsonFactory.gsonInstance
            // Each job carries its language and partition as JSON. The partition is null for
            // unpartitioned datasets.
            val preloadSpecs = allPreloadsNeeded.map { dataSet ->
                val params = gson.toJson(PreloadParams(dataSet.langCode, dataSet.partitionName))
                JobPreload.JobSpecPreload(dataSet.catalogId, dataSet.catalogRevision, params)
            }
            // Dispatch happens after the catalog set is closed, in one call covering all catalogs.
            // An empty list still reaches this call.
            JobConfig.getInstance().jobDispatcherInstance.doPreloads(evalContext, preloadSpecs)

            regenerateDatabase(allPreloadsNeeded)

        }
        catch (e: MXException) {
            val errMsg = "Error evaluating Catalogs for preload"
            logger.error(errMsg, e)
            // The error is logged either way. It is rethrown only on versions that handle cron
            // exceptions. Otherwise it is swallowed, and the task runs again on its next schedule.
            if (MaximoVersion.systemVersion.handlesCronExceptions()) {
                throw RuntimeException(e)
            }
        }
        catch (e: RemoteException) {
            val errMsg = "Error evaluating Catalogs for preload"
            logger.error(errMsg, e)
            if (MaximoVersion.systemVersion.handlesCronExceptions()) {
                throw RuntimeException(e)
            }
        }
        catch (e: RuntimeException) {
            val errMsg = "Error evaluating Catalogs for preload"
            logger.error(errMsg, e)
            if (MaximoVersion.systemVersion.handlesCronExceptions()) {
                throw e
            }
        }
    }

    private fun regenerateDatabase(allPreloadsNeeded: List<CatalogDatasetIdentifier>) {
        // Distinct catalogs only, so a catalog with several datasets queues generation once.
        val catalogIds = allPreloadsNeeded.map {
            it.catalogId
        }.toSet()

        // Each catalog's notification is resolved through the subquery, taking the first matching
        // row. The resulting set collapses catalogs that share a notification.
        val notifyIds = catalogIds.mapNotNull { catalogId ->
            //noinspection SqlResolve
            val sf = SqlFormat("notifyid IN (SELECT notifyid FROM iscatalog WHERE catalogid = :1)")
            sf.setLong(1, catalogId)
            val mboName = "ISNOTIFY"
            val whereClause = sf.format()
            MboInterface.obtain(MXServer.getMXServer().systemUserInfo).getNewMboSet(mboName, whereClause, false).use {
                it.getMbo(0)?.getLong("NOTIFYID")
            }
        }.toSet()


        for (notifyId in notifyIds) {
            getNewMboSet("ISNOTIFY").use {
                // The cast requires the ISNOTIFY object to implement NotifyRemote.
                val mbo = it.getMboForUniqueId(notifyId)
                val notifyMbo = mbo as NotifyRemote
                notifyMbo.queueSqlDatabaseGeneration()
            }
        }
    }


}
