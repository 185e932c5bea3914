/*
 * Gathers the queue lock name, property keys and category constant, and exposes the job queue
 * processor held by one private container.
 */
package com.vallezo.maximo.notify.queue.notification

object NotificationJobConfig {

    const val QUEUE_LOCK_NAME = "NOTIFICATION.Q"

    const val PROP_NOTIFICATION_QUEUE_PROCESSOR = "informer.notification.queue.QueueProcessor"

    const val PROP_NOTIFICATION_BATCH_SIZE = "informer.notification.queue.BatchSize"

    const val PROP_NOTIFICATION_ORDER_BY = "informer.notification.queue.ordering"

    const val PROCESSOR_CATEGORY_NOTIFICATIONQ = "NOTIFICATION.Q"

    private val notificationQueueProcessorContainer = NotificationQueueProcessorContainer()

    /**
     * The cast runs on every read and throws if the container's instance is not a
     * NotificationJobQueueProcessor.
     */
    val notificationJobQueueProcessor: NotificationJobQueueProcessor
        get() = notificationQueueProcessorContainer.instance as NotificationJobQueueProcessor

}
