/*
 * Uses the base push writer SQL unchanged for DB2 servers.
 */
package com.vallezo.maximo.notify.push

class DB2WriterSql : BulkByJvmPushWriterSql() {
}
