/*
 * Contract for processors exposing state, name, type and category for monitoring.
 */
package com.vallezo.maximo.notify.util

interface ProcessorMonitorable {
    val processorState: ProcessorState
    fun getName(): String
    val processorType: String
    val processorCategory: String
    fun logAdditionalInformation()
}
