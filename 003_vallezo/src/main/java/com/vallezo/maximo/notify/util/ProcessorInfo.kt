/*
 * Snapshot of a processor's name, type and state as plain strings.
 */
package com.vallezo.maximo.notify.util

data class ProcessorInfo(val name: String, val processorType: String, val state: String )
