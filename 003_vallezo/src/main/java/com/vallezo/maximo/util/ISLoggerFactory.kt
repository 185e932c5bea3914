/*
 * Looks up a logger named by prefixing the key with "maximo.", falls back to
 * FixedLoggers.APPLOGGER when the lookup returns null, and wraps it as a GenericLogger.
 */
package com.vallezo.maximo.util

import com.vallezo.maximo.notify.util.GenericLogger
import com.vallezo.maximo.notify.util.toGenericLogger
import psdi.util.logging.FixedLoggers
import psdi.util.logging.MXLoggerFactory

object ISLoggerFactory {
    fun getLogger(key: String): GenericLogger {
        val mxLogger = MXLoggerFactory.getLogger("maximo.$key") ?: FixedLoggers.APPLOGGER
        return mxLogger.toGenericLogger()
    }
}
