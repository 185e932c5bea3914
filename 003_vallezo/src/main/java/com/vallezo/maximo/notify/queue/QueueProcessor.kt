/*
 * Contract for a queue processor with startup, shutdown, status checks and processing.
 */
package com.vallezo.maximo.notify.queue

interface QueueProcessor {
    fun isStarted(): Boolean
    fun isShutdown(): Boolean
    fun startup()
    fun shutdown()

    fun process()
}
