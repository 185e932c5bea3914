/*
 * Shared push-queue settings: property keys, category and lock names, and access to the configured
 * queue processor.
 */
package com.vallezo.maximo.notify.push

object PushJobConfig {
    private val pushQueueProcessorContainer = PushQueueProcessorContainer()

    /**
     * Each read casts the container's instance, so a configured processor of another type throws
     * ClassCastException.
     */
    val pushQueueProcessor: PushJobQueueProcessor
        get() = pushQueueProcessorContainer.getInstance() as PushJobQueueProcessor

    const val PROCESSOR_CATEGORY_PUSHQ = "PUSH.Q"

    const val PROP_PUSH_QUEUE_PROCESSOR = "informer.push.queue.QueueProcessor"
    const val PROP_PUSH_BATCH_SIZE = "informer.push.queue.BatchSize"

    // Lock name for the push queue.
    const val QUEUE_LOCK_NAME = "PUSH.Q"

}
