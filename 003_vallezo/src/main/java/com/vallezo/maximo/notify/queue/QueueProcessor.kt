package com.vallezo.maximo.notify.queue

interface QueueProcessor {
    val isStarted: Boolean
    val isShutdown: Boolean
    fun startup()
    fun shutdown()

    fun process()
}
