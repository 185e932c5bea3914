@file:JvmName("BulkByJvmReaderSqlKt")

package com.vallezo.maximo.notify.queue

// Constants for common errors
const val ORACLE_RESOURCE_BUSY = 54		    // nowait clause triggered
/**
 * Retry waits are in milliseconds, so 1000L is one second.
 */
const val ORACLE_RESOURCE_BUSY_RETRY_WAIT = 1000L     // wait one second before retrying
const val DB2_RESOURCE_BUSY = -911		    // deadlock or timeout caused the rollback of the current unit of work.
const val DB2_RESOURCE_BUSY_RETRY_WAIT = 1000L      // wait one second before retrying
