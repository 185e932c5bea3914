/*
 * Finds in-scope catalog records whose source row has been deleted and runs evaluation jobs for
 * them, one catalog at a time. The task gathers the catalog list, fetches the connection, data
 * dictionary, languages and job configuration once, then checks each catalog with a SQL anti-join
 * and hands the resulting ids to processMissingRecords. That step either sends the jobs to the
 * dispatcher or builds and runs them inline. Every step is timed under a per-catalog label, and
 * the timings are logged in one report at the end.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.Catalog
import com.vallezo.maximo.notify.queue.db.JobFactory
import com.vallezo.maximo.notify.util.CachedCatalog
import com.vallezo.maximo.notify.util.ImmutableLongSet
import com.vallezo.maximo.notify.util.NotifyUtil
import com.vallezo.maximo.notify.util.TimeReporter
import com.vallezo.maximo.notify.util.collectUniqueLongs
import com.vallezo.maximo.notify.util.db.DbConnectionAccessor
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.notify.util.uniqueColumnName
import com.vallezo.maximo.util.debugLazy
import com.vallezo.maximo.util.infoLazy
import psdi.mbo.MaximoDD
import psdi.server.MXServer
import psdi.server.SimpleCronTask

class CatalogDeletionEvaluatorCronTask : SimpleCronTask() {
  private val logger = cronTaskLogger

  override fun cronAction() {
    val cronTaskClassName: String = this::class.java.simpleName
    val timeReporter = TimeReporter(cronTaskClassName)

    val catalogInfoList = timeReporter.measured("CatalogInfo", "InformerCache") {
      gatherActiveCatalogInfoForMonitoring()
    }

    // An empty list returns before any connection, dictionary or job configuration is fetched, so
    // no timing report is logged on that run.
    if (!catalogInfoList.any()) {
      logger.debugLazy {
        "There is not any catalog with ${Catalog.Strategy.MONITORING} strategy."
      }
      return
    }

    val maximoConnection = DbConnectionManager.getInstance().maximoConnection
    val maximoDD = MXServer.getMXServer().maximoDD
    val supportedLanguages: Collection<String> = NotifyUtil.getLangCodes()

    val jobDispatcher = JobConfig.getInstance().jobDispatcherInstance
    val jobFactory = JobConfig.getInstance().jobFactoryInstance

    val runasUserInfo = getRunasUserInfo()
    // One context flagged SCHEDULED is built for the whole run; every use below passes
    // evalContext.duplicate() instead of this instance.
    val evalContext = EvalContext(runasUserInfo).setFlag(EvalFlags.SCHEDULED)

    for (catalogInfo in catalogInfoList) {
      // Labels this catalog's timings, e.g. notifyNum 12 and catalogName ASSETS give "12:ASSETS".
      val prefix = "${catalogInfo.notifyNum}:${catalogInfo.catalogName}"

      val missingRecordIds = timeReporter.measured(prefix, "Identify Deleted") {
        identifyDeletedRecords(maximoDD, catalogInfo, maximoConnection)
      }

      // Catalogs with no missing ids add no second timing entry and start no jobs.
      if (!missingRecordIds.isEmpty()) {
        val remarks =
          if (catalogInfo.dispatch) "Request Removal" else "Remove Deleted"
        timeReporter.measured(prefix, remarks) {
          processMissingRecords(
            missingRecordIds,
            supportedLanguages,
            catalogInfo,
            jobDispatcher,
            evalContext,
            jobFactory
          )
        }
      }
    }

    val report = timeReporter.report()
    logger.infoLazy { report }
  }

  private fun identifyDeletedRecords(
    maximoDD: MaximoDD,
    catalogInfo: CachedCatalog,
    maximoConnection: DbConnectionAccessor
  ): ImmutableLongSet {

    // Supplies the entity table and unique column that the NOT IN subquery below compares recordid
    // against.
    val mboSetInfo = maximoDD.getMboSetInfo(catalogInfo.objectName)

    return maximoConnection.useConn { connection ->
      // In-scope catalog records whose MBO row no longer exists
      val query = """
                            SELECT DISTINCT recordid
                            FROM iscatalogdata
                            WHERE catalogid = ? AND revision = ? AND langcode = ? AND inscope = 1
                            AND recordid NOT IN (
                                SELECT ${mboSetInfo.uniqueColumnName}
                                FROM ${mboSetInfo.entityName}
                            )
                            """.trimIndent()

      // Only base-language rows are read, so each missing record is found once; the other
      // languages are added back later in processMissingRecords.
      val baseLang = MXServer.getMXServer().baseLang
      connection.collectUniqueLongs(
        query,
        catalogInfo.catalogId,
        catalogInfo.catalogRevision,
        baseLang
      )
    }
  }


  private fun processMissingRecords(
    missingRecordIds: ImmutableLongSet,
    supportedLanguages: Collection<String>,
    catalogInfo: CachedCatalog,
    jobDispatcher: JobDispatcher,
    evalContext: EvalContext,
    jobFactory: JobFactory
  ) {
    // Builds one spec per record and language, grouped by record, e.g. 3 missing ids and 2
    // languages give 6 specs.
    buildList {
      for (recordId in missingRecordIds) {
        for (langCode in supportedLanguages) {
          add(
            JobEval.JobSpecEval(
              catalogInfo.catalogId,
              catalogInfo.catalogRevision,
              recordId,
              langCode
            )
          )
        }
      }
    }.apply {
      // With dispatch set, the whole list goes to the dispatcher in one call; otherwise each spec
      // is built and invoked in turn on this thread.
      if (catalogInfo.dispatch) {
        logger.infoLazy {
          "${this@CatalogDeletionEvaluatorCronTask::class.java.name} found ${missingRecordIds.size()} " +
              "records deleted from the MBO table. Processing will be dispatched."
        }
        // The log lines around this call report the number of records, not the number of specs
        // sent.
        jobDispatcher.doEvals(evalContext.duplicate(), this)
        logger.infoLazy {
          "${this@CatalogDeletionEvaluatorCronTask::class.java.name} dispatched ${missingRecordIds.size()} " +
              "records deleted from the MBO table. Processing complete."
        }
      } else {
        logger.infoLazy {
          "${this@CatalogDeletionEvaluatorCronTask::class.java.name} found ${missingRecordIds.size()} " +
              "records deleted from the MBO table. Processing begins."
        }
        for (instruction in this) {
          val job = jobFactory.instantiateJobEval(evalContext.duplicate(), instruction)
          // An exception here leaves the loop and cronAction, so the remaining specs and catalogs
          // are skipped for this run.
          job.invoke()
        }
        logger.infoLazy {
          "${this@CatalogDeletionEvaluatorCronTask::class.java.name} processed ${missingRecordIds.size()} " +
              "records deleted from the MBO table. Processing complete."
        }
      }
    }
  }
}
