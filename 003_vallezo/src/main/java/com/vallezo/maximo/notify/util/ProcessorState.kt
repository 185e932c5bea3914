/*
 * Lifecycle and status values a monitorable processor can report.
 */
package com.vallezo.maximo.notify.util

enum class ProcessorState {
    STARTING,
    RUNNING,
    WAITING,
    ADMINMODE,
    INITIALIZING,
    ERROR
}
