/*
 * Builds paged, serialized preloads of catalog data so clients can read a catalog page by page.
 * invoke checks that initialize ran, that the cached catalog matches the requested revision and
 * that the ISCATALOG record has PRELOAD set. It then calls generatePreload either once, for the
 * partition and language given in the JSON extra parameters, or for every language and partition
 * that the partition type requires. generatePreload reads the in-scope ISCATALOGDATA rows in
 * sequence order and hands each full page to flushToNewPage, which stores it as a pending
 * ISCATPREPAGE row. In one transaction it then points ISCATPRELOAD at the new preload uid and
 * makes those pages usable. The catalog cache is reloaded before and after the work.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.google.gson.Gson
import com.vallezo.maximo.notify.Catalog
import com.vallezo.maximo.notify.NotificationEventListenerManager
import com.vallezo.maximo.notify.deleteDefunctPartitions
import com.vallezo.maximo.notify.identifyActivePartitions
import com.vallezo.maximo.notify.util.CachedCatalog
import com.vallezo.maximo.notify.util.InformerObjectSerializer
import com.vallezo.maximo.notify.util.InformerTracking
import com.vallezo.maximo.notify.util.MboInterface
import com.vallezo.maximo.notify.util.MboSetRemoteClosableWrapper
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.NotifyUtil
import com.vallezo.maximo.notify.util.PropUtils
import com.vallezo.maximo.notify.util.StatementCloseableWrapper
import com.vallezo.maximo.notify.util.commitIfApplicable
import com.vallezo.maximo.notify.util.executeUpdate
import com.vallezo.maximo.notify.util.queryForString
import com.vallezo.maximo.notify.util.codec.Base64
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.xml.CatalogObject
import com.vallezo.maximo.notify.xml.CatalogObjects
import com.vallezo.maximo.util.pollEach
import psdi.mbo.MaxSequence
import psdi.security.UserInfo
import psdi.server.MXServer
import psdi.util.MXApplicationException
import psdi.util.MXException
import psdi.util.logging.MXLogger
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.io.Reader
import java.rmi.RemoteException
import java.sql.Clob
import java.sql.Date
import java.sql.ResultSet
import java.sql.Timestamp
import java.util.ArrayDeque
import java.util.Deque
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.max

/** Deserializes the JSON into an instance of the reified type. */
inline fun <reified T : Any> Gson.fromJson( json: String  ): T {
	// T::class.java is the erased class, so type arguments of a generic T such as a list element
	// type are not passed to Gson.
	return fromJson( json, T::class.java )
}

/**
 * initialize must be called before invoke. Both lateinit fields are read only after invoke has
 * checked that each one is set.
 */
class JobPreloadImpl : JobPreload {

    private lateinit var evalContext: EvalContext
    private lateinit var params: JobPreload.JobSpecPreload

    override fun initialize(evalContext: EvalContext, params: JobPreload.JobSpecPreload) {
        this.evalContext = evalContext
        this.params = params
    }

    @Throws(RemoteException::class, MXException::class)
    override fun invoke(): Boolean {

        // If either field is unset, the method logs a warning and returns true without doing any
        // work. Each skip below also returns true; false is returned only after a preload has been
        // written.
        if (::evalContext.isInitialized && ::params.isInitialized) {

            // Assigned once, after the catalog record has been read.
            val pageSize: Int

            // Are we handling the FULL preload, or just generating one client's preload?
            val extraParams= params.extraParams?.let {GsonFactory.gsonInstance.fromJson(it, PreloadParams::class.java)}

            // Get a pool for the threads we'll be executing in.
            // NOTE: this defaults to 2 threads.
            val threadPool = Executors.newFixedThreadPool(
                PropUtils.getIntMaxProp("informer.pregen.maxthreads", 2)
            )
            try {
                // Reloading first lets the lookup below see catalogs and revisions that changed
                // since the last reload.
                NotificationEventListenerManager.CatalogCache.reloadCache()
                // Load the catalog
                val catalogInfo = NotificationEventListenerManager.CatalogCache.getCatalogOrNull(params.catalogId, params.revision)
                if (catalogInfo == null) {
                    logger.warn("This ${this::class.java.simpleName} cannot complete because a Catalog with ID ${params.catalogId} could not be found.")
                    // A missing catalog is handled as a skip, not as an exception.
                    return true
                }

                // Ensure that the revision is current.
                if (params.revision != catalogInfo.catalogRevision) {
                    logger.warn("The catalog revision ${params.revision} does not match the current revision of " +
                            "${catalogInfo.catalogRevision} for catalog id ${params.catalogId}; Skipping.")
                    return true
                }

                // Check whether the catalog has preload enabled, and obtain the page size while we're in there.
                val userInfo: UserInfo = evalContext.userInfo

                /**
                 * Preload settings read from the catalog record.
                 */
                data class PreloadConfig(val preloadEnabled: Boolean, val pagesize: Int)

                // A fresh ISCATALOG set for the evaluation user. The wrapper closes it once the
                // two fields are read, and a catalog id with no record gives a null config.
                val mboSet = MboInterface.obtain(userInfo).getNewMboSet("ISCATALOG", null, true)
                val config: PreloadConfig? = MboSetRemoteClosableWrapper(mboSet).use {
                    mboSet.getMboForUniqueId(params.catalogId)?.let { mbo ->
                        PreloadConfig(
                            preloadEnabled = mbo.getBoolean("PRELOAD"),
                            pagesize = mbo.getInt("PAGESIZE")
                        )
                    }
                }
                // If the catalog could not be found, move on.
                if (config == null) {
                    // This case means the catalog is present in the cache but ISCATALOG has no
                    // record with that unique id.
                    logger.warn("The catalog refresh for catalog Id ${params.catalogId} could not be completed because a catalog with that Id was not found.")
                    return true
                }

                // If the catalog has preload disabled, then skip...
                if (!config.preloadEnabled) {
                    logger.warn(
                        "Preload is disabled for Catalog ${catalogInfo.notifyNum}:${catalogInfo.catalogName}; " +
                                "Skipping job: $params"
                    )
                    return true
                }
                // A PAGESIZE of zero or below falls back to 250 rows per page. For example,
                // PAGESIZE 0 gives 250 and PAGESIZE 100 gives 100.
                pageSize = if (config.pagesize > 0) config.pagesize else 250

                if (extraParams != null) {
                    // Single-client path: only the page set for the given partition and language
                    // is rebuilt, with no tracking calls and no partition cleanup.
                    generatePreload(
                        catalogInfo,
                        extraParams.partitionName,
                        extraParams.langCode,
                        pageSize
                    )
                }  else  {
                    // The tracking start and stop calls bracket the full regeneration across all
                    // languages and partitions.
                    val trackingId = InformerTracking.catalogPregenStart(
                        catalogInfo.notifyId,
                        params.catalogId,
                        params.jobId
                    )
                    // Active partitions are found once and reused for every language. Stored
                    // partitions outside this set are deleted before generation starts.
                    val activePartitions = identifyActivePartitions(params.catalogId, params.revision)
                    // While we're here, delete old partitions that are *no longer in scope*
                    deleteDefunctPartitions(params.catalogId, params.revision, activePartitions)

                    // Get all of the languages to be generated
                    val langCodes: Collection<String> = NotifyUtil.getLangCodes()

                    // Language is the outer loop. For BOTH, each language gets its unpartitioned
                    // preload and then one preload per active partition, so 2 languages and 3
                    // partitions give 2 × (1 + 3) = 8 generatePreload calls.
                    for (langCode in langCodes) {

                        // Any other partition type falls through to the empty else branch and
                        // generates nothing for that language.
                        when (catalogInfo.partitionType) {
                            Catalog.PartitionType.PARTITIONED -> {
                                for (nextPartitionName in activePartitions) {
                                    generatePreload(catalogInfo, nextPartitionName, langCode, pageSize)
                                }
                            }
                            Catalog.PartitionType.UNPARTITIONED -> generatePreload(
                                catalogInfo,
                                null,
                                langCode,
                                pageSize
                            )
                            Catalog.PartitionType.BOTH -> {
                                // Generate the unpartitioned entries first.
                                generatePreload(catalogInfo, null, langCode, pageSize)
                                for (nextPartitionName in activePartitions) {
                                    generatePreload(catalogInfo, nextPartitionName, langCode, pageSize)
                                }
                            }
                            else -> {}
                        }

                    }

                    InformerTracking.catalogPregenStop(trackingId)
                }
                // The preload has been written, so refresh the cache.
                NotificationEventListenerManager.CatalogCache.reloadCache()
            } catch (e: Exception) {
                // Rethrow server exceptions as they are; wrap anything else.
                if (e is MXException) throw e
                if (e is RemoteException) throw e

                // The original exception is kept as the cause, and the message parameter names the
                // catalog id and revision being preloaded.
                throw MXApplicationException(
                    "informer",
                    "evalError",
                    arrayOf("(Preload of Catalog ${params.catalogId}, revision ${params.revision})"),
                    e
                )
            } finally {
                // The pool is shut down on every exit from the try block, including the early skip
                // returns.
                threadPool.shutdown()
            }
            // Reached only when the whole preload completed without an exception.
            return false
        } else {
            logger.warn("${this::class.java.simpleName} is not initialized.")
        }
        return true
    }

    /**
     * Produces preloaded pages for the given [partitionName] (or the unpartitioned entries when it is null) and
     * [langCode].
     */
    private fun generatePreload(
        catalogInfo: CachedCatalog, partitionName: String?, langCode: String, pageSize: Int
    ) {
        // Each call writes its pages under a new random uid. They stay apart from the pages of the
        // preload currently in use until the swap at the end of this method.
        val newUID: String = UUID.randomUUID().toString()

        // Generate the SQL for this iteration
        val catalogDataSqlStr: String
        val catalogDataArgs: Array<Any?>
        // With no partition, the query takes main records from all partitions (mainrecord true). A
        // named partition takes all of its rows, whatever their mainrecord value. Both keep only
        // in-scope rows of the requested revision and language, ordered by sequence, so each page
        // covers a consecutive run of sequences.
        if (partitionName == null) {
            catalogDataSqlStr = "SELECT recordid, sequence, partitionname, xml\n" +
                    "FROM ISCATALOGDATA\n" +
                    "WHERE  catalogid = ? AND revision = ? AND mainrecord = ? AND langcode = ? AND inscope = ?\n" +
                    "ORDER BY sequence ASC"
            catalogDataArgs = arrayOf(
                params.catalogId, params.revision, true, langCode, true
            )
        } else {
            catalogDataSqlStr = "SELECT recordid, sequence, partitionname, xml\n" +
                    "FROM ISCATALOGDATA\n" +
                    "WHERE catalogid = ? AND revision = ? AND partitionname = ? AND langcode = ? AND inscope = ?\n" +
                    "ORDER BY sequence ASC"
            catalogDataArgs = arrayOf(
                params.catalogId, params.revision, partitionName, langCode, true
            )
        }


        // For tracking page data, understanding how many pages we will need, and the like.
        val catalogEntries = ArrayDeque<CatalogEntry>()
        // count is the number of rows read so far, nextPageStart is the row offset of the page
        // being filled, and pageCount is the next page number. highestSequenceNum is the largest
        // sequence seen, or 0 when there are no rows; it is later written as seqend.
        var count = 0
        var nextPageStart = 0

        var pageCount = 0

        var highestSequenceNum = 0L

        // Pull back all data
        DbConnectionManager.getInstance().maximoConnection.useConn { conn ->

            val bindArgs = catalogDataArgs.toList()

            if (bindArgs.isEmpty()) {
                val stmt = conn.createStatement(
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY
                )
                StatementCloseableWrapper(stmt).use {
                    val rs = stmt.executeQuery(catalogDataSqlStr)

                    val colRecordId = rs.findColumn("RECORDID")
                    val colSequence = rs.findColumn("SEQUENCE")
                    val colPartitionName = rs.findColumn("PARTITIONNAME")
                    val colXml = rs.findColumn("XML")

                    // Loop through each entry
                    while (rs.next()) {

                        // Dump the current page's results and start over, if the current page is complete.
                        if (count > 0 && count % pageSize == 0) {

                            val countInPage = catalogEntries.size
                            val pageStart = nextPageStart
                            // pageCount is post-incremented, so page numbers start at 0.
                            val pageNum = pageCount++

                            // Save the current page.
                            flushToNewPage(
                                catalogInfo,
                                partitionName,
                                pageNum,
                                pageStart,
                                newUID,
                                langCode,
                                catalogEntries
                            )

                            // Start a new page.
                            nextPageStart += countInPage
                        }

                        val seq = rs.getLong(colSequence)
                        val recordId = rs.getLong(colRecordId)
                        val partitionName = rs.getString(colPartitionName)
                        val xml = rs.getString(colXml)

                        // Add the entry to the current page
                        catalogEntries.addLast(CatalogEntry(recordId, seq, partitionName, xml))
                        highestSequenceNum = max(highestSequenceNum, seq)
                        count++
                    }
                }
            } else {
                // A forward-only, read-only cursor: the rows are consumed once, in sequence order.
                val stmt = conn.prepareStatement(
                    catalogDataSqlStr, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY
                )
                StatementCloseableWrapper(stmt).use {
                    // Set the bind variables
                    bindArgs.forEachIndexed { index, obj ->
                        when (obj) {
                            is Boolean -> if (DbServerType.identify(conn) == DbServerType.POSTGRESQL)
                                // On PostgreSQL, booleans are bound as 1 or 0 instead of through
                                // setBoolean. For example, mainrecord true and inscope true both
                                // become 1.
                                stmt.setInt(index + 1, if (obj) 1 else 0)
                            else
                                stmt.setBoolean(index + 1, obj)
                            is Int -> stmt.setInt(index + 1, obj)
                            is Long -> stmt.setLong(index + 1, obj)
                            is Date -> stmt.setDate(index + 1, obj)
                            is java.util.Date -> stmt.setTimestamp(index + 1, Timestamp(obj.time))
                            is Timestamp -> stmt.setTimestamp(index + 1, obj)
                            is String -> stmt.setString(index + 1, obj)
                            is Clob -> stmt.setClob(index + 1, obj)
                            is Reader -> stmt.setClob(index + 1, obj)
                            else -> stmt.setObject(index + 1, obj)
                        }
                    }


                    StatementCloseableWrapper(stmt).use {
                        val rs = stmt.executeQuery()

                        val colRecordId = rs.findColumn("RECORDID")
                        val colSequence = rs.findColumn("SEQUENCE")
                        val colPartitionName = rs.findColumn("PARTITIONNAME")
                        val colXml = rs.findColumn("XML")

                        // Loop through each entry
                        while (rs.next()) {

                            // Dump the current page's results and start over, if the current page is complete.
                            if (count > 0 && count % pageSize == 0) {

                                // A page is flushed just before the row that would overflow it is
                                // added. With pageSize 250 and 600 rows, pages 0 and 1 are flushed
                                // here at counts 250 and 500, with starts 0 and 250. The last 100
                                // rows are flushed after the loop as page 2, starting at 500.
                                val countInPage = catalogEntries.size
                                val pageStart = nextPageStart
                                val pageNum = pageCount++

                                // Save the current page.
                                flushToNewPage(
                                    catalogInfo,
                                    partitionName,
                                    pageNum,
                                    pageStart,
                                    newUID,
                                    langCode,
                                    catalogEntries
                                )

                                // Start a new page.
                                nextPageStart += countInPage
                            }

                            val seq = rs.getLong(colSequence)
                            val recordId = rs.getLong(colRecordId)
                            // This local shadows the partitionName parameter only for the rest of
                            // the loop body. The flush call above comes before it and still passes
                            // the parameter.
                            val partitionName = rs.getString(colPartitionName)
                            val xml = rs.getString(colXml)

                            // Add the entry to the current page
                            catalogEntries.addLast(CatalogEntry(recordId, seq, partitionName, xml))
                            highestSequenceNum = max(highestSequenceNum, seq)
                            count++
                        }
                    }
                }
            }


        }

        // If there are values to wrap up for the previous page...
        if (catalogEntries.isNotEmpty()) {
            // This handles the last page, whether partial or exactly full; 500 rows at pageSize
            // 250 flush page 1 here. With zero rows no page is written, but ISCATPRELOAD still
            // gets a row with recordcount 0 and seqend 0.
            val pageStart = nextPageStart
            val pageNum = pageCount++
            flushToNewPage(catalogInfo, partitionName, pageNum, pageStart, newUID, langCode, catalogEntries)
        }

        val finalCount = count

        // The swap step: the current preloaduid for this catalog, revision, language and partition
        // is read, then the ISCATPRELOAD row and the page states are changed in one transaction.
        DbConnectionManager.getInstance().maximoConnection.useConn { conn ->

            // Get the existing preload associated with this partition and language
            val previousUID: String? = if (partitionName != null) {
                // A null partition needs IS NULL, because comparing a column with a null bind
                // value using = never matches in SQL.
                conn.queryForString(
                    "SELECT preloaduid FROM iscatpreload\n" +
                            "WHERE catalogid = ? AND revision = ? AND langcode = ? AND partitionname = ?",
                    listOf<Any?>(catalogInfo.catalogId, catalogInfo.catalogRevision, langCode, partitionName)
                )
            } else {
                conn.queryForString(
                    "SELECT preloaduid FROM iscatpreload\n" +
                            "WHERE catalogid = ? AND revision = ? AND langcode = ? AND partitionname IS NULL",
                    listOf<Any?>(catalogInfo.catalogId, catalogInfo.catalogRevision, langCode)
                )
            }


            // Get the date for the operation.
            val timeNow: java.util.Date = MXServer.getMXServer().date
            // The auto-commit state is saved so the finally block can restore it. If auto-commit
            // was already off, pending work on the connection is rolled back first, so the commit
            // below holds only this swap.
            val autoCommitWasEnabled = conn.autoCommit

            try {
                if (autoCommitWasEnabled) {
                    conn.autoCommit = false
                } else {
                    conn.rollback()
                }

                // There are four cases, depending on whether a preload row exists and whether the
                // partition is named. The first run inserts a row with a new key. Later runs
                // update the row, matching on the previously read uid as well, so if another run
                // replaced that uid after it was read, zero rows change and the new pages are
                // discarded.
                val recordsInserted: Int = if (previousUID == null && partitionName != null) {
                    conn.executeUpdate(
                        "INSERT INTO iscatpreload (catpreloadid,\n" +
                                "    catalogid, revision, partitionname, langcode,\n" +
                                "    preloaduid, recordcount, seqend, preloaddate\n" +
                                ")\n" +
                                "VALUES (?,?,?,?,?,?,?,?,?)", listOf<Any?>(
                            MaxSequence.generateKey(conn, "ISCATPRELOAD", "CATPRELOADID"),
                            params.catalogId,
                            params.revision,
                            partitionName,
                            langCode,
                            newUID,
                            finalCount,
                            highestSequenceNum,
                            timeNow
                        )
                    )
                } else if (previousUID == null && partitionName == null) {
                    conn.executeUpdate(
                        "INSERT INTO iscatpreload (catpreloadid,\n" +
                                "    catalogid, revision, langcode,\n" +
                                "    preloaduid, recordcount, seqend, preloaddate\n" +
                                ")\n" +
                                "VALUES (?,?,?,?,?,?,?,?)", listOf<Any?>(
                            MaxSequence.generateKey(conn, "ISCATPRELOAD", "CATPRELOADID"),
                            params.catalogId,
                            params.revision,
                            langCode,
                            newUID,
                            finalCount,
                            highestSequenceNum,
                            timeNow
                        )
                    )
                } else if (previousUID != null && partitionName != null) {
                    conn.executeUpdate(
                        "UPDATE iscatpreload\n" +
                                "SET preloaduid = ?, recordcount = ?, seqend = ?, preloaddate = ?\n" +
                                "WHERE catalogid = ? AND revision = ? AND partitionname = ? AND langcode = ? AND preloaduid = ?",
                        listOf<Any?>(
                            newUID,
                            finalCount,
                            highestSequenceNum,
                            timeNow,
                            params.catalogId,
                            params.revision,
                            partitionName,
                            langCode,
                            previousUID
                        )
                    )
                } else if (previousUID != null && partitionName == null) {
                    conn.executeUpdate(
                        "UPDATE iscatpreload\n" +
                                "SET preloaduid = ?, recordcount = ?, seqend = ?, preloaddate = ?\n" +
                                "WHERE catalogid = ? AND revision = ? AND partitionname IS NULL AND langcode = ? AND preloaduid = ?",
                        listOf<Any?>(
                            newUID,
                            finalCount,
                            highestSequenceNum,
                            timeNow,
                            params.catalogId,
                            params.revision,
                            langCode,
                            previousUID
                        )
                    )
                } else {
                    0
                }

                // If we could write the new catalog preload info, then update pages and delete the old ones.
                val result: Int? = if (recordsInserted > 0) {

                    // Allow the client APIs to use the data for this preload (page state 2)
                    conn.executeUpdate(
                        "UPDATE iscatprepage SET pagestate = ? WHERE preloaduid = ?",
                        listOf<Any?>(2, newUID)
                    )

                    // Delete old entries...
                    if (previousUID != null) {
                        // Old pages are deleted only after the new uid is stored. After a first
                        // insert there are no old pages to delete.
                        conn.executeUpdate("DELETE FROM iscatprepage WHERE preloaduid = ?", listOf<Any?>(previousUID))
                    } else {
                        null
                    }
                } else {
                    // Delete the stuff that was just saved, if the update to ISCATPRELOAD failed.
                    conn.executeUpdate("DELETE FROM iscatprepage WHERE preloaduid = ?", listOf<Any?>(newUID))
                }
                // One commit covers the new uid, the pages moved to state 2 and the deletions.
                conn.commit()
                return@useConn result
            } finally {
                // Roll back anything uncommitted and restore auto-commit.
                conn.rollback()
                // After a successful commit the rollback has nothing left to undo. After an
                // exception it discards the partial swap. Auto-commit is turned back on only if it
                // was on before.
                if (autoCommitWasEnabled) conn.autoCommit = true
            }
        }

    }

    /**
     * Saves a page to the database.
     */
    private fun flushToNewPage(
        catalogInfo: CachedCatalog, partitionName: String?, pageNum: Int, pageStart: Int,
        newVersion: String, langCode: String, catalogEntries: Deque<CatalogEntry>
    ) {

        // Check the number of entries on the current page...
        val countInPage = catalogEntries.size

        // Use a system userinfo to get data out of Maximo.
        val userInfo: UserInfo = MXServer.getMXServer().systemUserInfo.also {
            // The system user info is given the page language, so entries without stored XML are
            // rebuilt from MBOs in that language.
            it.langCode = langCode
        }

        // Used only for the elapsed time in the debug log.
        val startTime = System.currentTimeMillis()

        val objects = CatalogObjects()
        // Convert each entry to a catalog object, emptying the deque
        catalogEntries.pollEach { entry ->

            // If the XML from the original record exists, then use it -- otherwise load the record from Maximo
            val catalogObject = if (!entry.xml.isNullOrEmpty()) {
                (InformerObjectSerializer.getInstance().deserialize(
                    entry.xml,
                    com.vallezo.maximo.notify.CatalogEntry.POLICY_UNMARSHALL_CATALOG_OBJECT
                ) as CatalogObject).also {
                    // Entries with stored XML are deserialized and given this row's sequence. The
                    // others are rebuilt from the live MBO using the catalog's attributes.
                    it.seqeunce = entry.sequence
                }
            } else {

                // Go and get an MBO for the entry's id
                val mboSet = MboInterface.obtain(userInfo).getNewMboSet(catalogInfo.objectName, null, true)
                // A record id that is no longer in the object's set gives null and is left off the
                // page. The page can then hold fewer objects than countInPage, while position and
                // pageend still count that entry.
                MboSetRemoteClosableWrapper(mboSet).use {
                    mboSet.getMboForUniqueId(entry.recordid)?.let { mbo ->
                        // Convert it to a catalog object we can work with
                        CatalogObject(
                            mbo,
                            catalogInfo.attributes,
                            entry.sequence,
                            langCode
                        )
                    }
                }
            }
            if (catalogObject != null) objects.addObject(catalogObject)
        }

        // The running row count at the end of this page, written as both position and pageend. For
        // example, pageStart 250 with 250 entries gives 500.
        val count = pageStart + countInPage
        objects.also {
            it.deviceId = -1L
            it.position = count
            it.count = -1
            it.name = catalogInfo.catalogName
            it.partition = partitionName
            it.pageNumber = pageNum
            // For pregeneration, the sequence and "end sequence" are the same
            it.sequence = it.endSequence
        }

        // Write the data from the list to an individual page
        val data = ByteArrayOutputStream().also { baStream ->
            ObjectOutputStream(baStream).use {
                // The page is Java-serialized here and stored below as Base64 text in the content
                // column.
                it.writeObject(objects)
            }
        }.toByteArray()

        // Each page is inserted on its own connection in pending state 1 and committed when
        // applicable. The swap in generatePreload later moves this uid's pages to state 2 or
        // deletes them.
        DbConnectionManager.getInstance().maximoConnection.useConn { conn ->

            // Save the individual "page"
            conn.executeUpdate(
                "INSERT INTO iscatprepage (catprepageid, \n" +
                        "    preloaduid, pagestate,\n" +
                        "    pageseq, pagestart, pageend, \n" +
                        "    seqstart, seqend, content)\n" +
                        "VALUES (?,?,?,?,?,?,?,?,?)",
                listOf<Any?>(
                    MaxSequence.generateKey(conn, "ISCATPREPAGE", "CATPREPAGEID"),
                    newVersion,
                    // NOTE: this is the "pending" state
                    1,
                    pageNum,
                    pageStart,
                    count,
                    objects.startSequence,
                    objects.endSequence,
                    Base64.encodeBase64String(data)
                )
            )
            conn.commitIfApplicable()
        }

        // Once we're done, log the event
        if (logger.isDebugEnabled) {
            // Elapsed time is in milliseconds since the page build started.
            logger.debug("Saved page $pageNum containing records $pageStart to $count in ${System.currentTimeMillis() - startTime}")
        }

    }


    /**
     * Data about individual entries in the catalog
     */
    private data class CatalogEntry(
        /**
         * Maximo's record id for this entry
         */
        val recordid: Long,

        /**
         * The sequence associated with the element accessed
         */
        val sequence: Long,

        val partitionName: String?,
        /**
         * The cached XML associated with the entry, if any.
         */
        val xml: String?
    )

    companion object {
        /**
         * The same logger that DisabledCatalogJobQueueProcessor passes to its base class.
         */
        private val logger: MXLogger = NotifyConstants.INFORMER_CRQP_LOGGER
    }

}
