/*
 * Extension that wraps any MXLogger in an MXLoggerAdapter.
 */
package com.vallezo.maximo.notify.util

import psdi.util.logging.MXLogger

fun MXLogger.toGenericLogger(): GenericLogger = com.vallezo.maximo.notify.util.MXLoggerAdapter(this)
