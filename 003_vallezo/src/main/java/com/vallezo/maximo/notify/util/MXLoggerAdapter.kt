/*
 * Adapts a Maximo MXLogger to the GenericLogger interface, so code written against GenericLogger
 * logs through Maximo's logging; each of the four levels maps one to one onto the matching
 * MXLogger check and method.
 */
package com.vallezo.maximo.notify.util

import psdi.util.logging.MXLogger

class MXLoggerAdapter(private val delegate: MXLogger) : GenericLogger {
    override fun isEnabled(level: GenericLogger.LogLevel): Boolean = when (level) {
        GenericLogger.LogLevel.ERROR -> delegate.isErrorEnabled
        GenericLogger.LogLevel.WARN -> delegate.isWarnEnabled
        GenericLogger.LogLevel.INFO -> delegate.isInfoEnabled
        GenericLogger.LogLevel.DEBUG -> delegate.isDebugEnabled
    }

    /**
     * A null throwable selects the message-only overload; otherwise the throwable is passed along
     * with the message.
     */
    override fun log(level: GenericLogger.LogLevel, msg: String, t: Throwable?) {
        when (level) {
            GenericLogger.LogLevel.ERROR -> if (t == null) delegate.error(msg) else delegate.error(msg, t)
            GenericLogger.LogLevel.WARN -> if (t == null) delegate.warn(msg) else delegate.warn(msg, t)
            GenericLogger.LogLevel.INFO -> if (t == null) delegate.info(msg) else delegate.info(msg,t)
            GenericLogger.LogLevel.DEBUG -> if (t == null) delegate.debug(msg) else delegate.debug(msg,t)
        }
    }
}
