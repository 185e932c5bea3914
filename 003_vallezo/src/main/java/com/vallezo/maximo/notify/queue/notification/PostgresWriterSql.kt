/*
 * PostgreSQL writer that uses the inherited bulk writer SQL unchanged.
 */
package com.vallezo.maximo.notify.queue.notification

class PostgresWriterSql: BulkByJvmNotificationWriterSql()
