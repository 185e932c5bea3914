/*
 * The MySQL writer keeps the inherited bulk JVM writer SQL unchanged.
 */
package com.vallezo.maximo.notify.queue.notification

class MySqlWriterSql : BulkByJvmNotificationWriterSql() {
}
