/*
 * Holds property keys for the notification, catalog and push queue pool settings.
 */
package com.vallezo.maximo.notify.queue

object QueuePoolSize {
    const val PROP_NOTIFY_QUEUE_POOL = "informer.queue.pool.notification"
    const val PROP_CATALOG_QUEUE_POOL = "informer.queue.pool.catalog"
    const val PROP_PUSH_QUEUE_POOL = "informer.queue.pool.push"
}
