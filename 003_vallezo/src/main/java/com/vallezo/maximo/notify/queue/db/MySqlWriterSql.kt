/*
 * Declares no members, so every writer statement is inherited unchanged.
 */
package com.vallezo.maximo.notify.queue.db

class MySqlWriterSql : BulkByJvmCatalogJobWriterSql() {
}
