/*
 * Adds nothing to BulkByJvmNotificationWriterSql, so inherited SQL applies unchanged.
 */
package com.vallezo.maximo.notify.queue.notification

class DB2WriterSql : BulkByJvmNotificationWriterSql() {


}
