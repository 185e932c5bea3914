/*
 * Holds one catalog queue row; which nullable fields must be set depends on jobType, as evaluate
 * checks.
 */
package com.vallezo.maximo.notify.queue.catalog

data class CatalogQueueJob(
    val jobId: Long,
    val jobType: Int,
    val errorCount: Int = 0,
    val catalogid: Long,
    val revision: Long,
    val parent: Long? = null,
    val recordid: Long? = null,
    val langCode: String? = null,
    val whereClause: String? = null
)
