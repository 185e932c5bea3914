package com.vallezo.maximo.notify.push

/**
 * Reuses the shared BulkByJvmPushWriterSql statements without any Postgres-specific overrides.
 */
internal class PostgresWriterSql : BulkByJvmPushWriterSql()
