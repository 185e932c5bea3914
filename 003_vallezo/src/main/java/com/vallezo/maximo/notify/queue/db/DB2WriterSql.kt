package com.vallezo.maximo.notify.queue.db

/**
 * DB2 implementations of the database queue updates relating to job status.
 */
class DB2WriterSql : BulkByJvmCatalogJobWriterSql()
