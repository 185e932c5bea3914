/*
 * Pairs a table name with its stamp, where the stamp may be null.
 */
package com.vallezo.maximo.notify.queue.catalog

data class TableStamp(
        val tableName: String,
        val stamp: String?
)
