/*
 * Identifies a queue processor by host, mxName and thread name, built from RuntimeInfo.
 */
package com.vallezo.maximo.notify.queue

import com.vallezo.maximo.notify.util.RuntimeInfo

data class ProcessorKey(val host: String, val mxName: String, val threadName: String)

fun RuntimeInfo.asProcessorKey() = ProcessorKey(host, mxName, threadName)
