/*
 * Translates GenericLogger calls onto a java.util.logging Logger, mapping ERROR, WARN, INFO and
 * DEBUG to SEVERE, WARNING, INFO and FINE; isEnabled and log use the same mapping, so a level
 * check and the later log call agree.
 */
package com.vallezo.maximo.notify.util

import java.util.logging.Level
import java.util.logging.Logger

/**
 * Adapter of our interface to java.util.logging.Logger.
 */
class JavaUtilLoggerAdapter(private val delegate: Logger) : GenericLogger {

    override fun isEnabled(level: GenericLogger.LogLevel): Boolean {
        return when (level) {
            GenericLogger.LogLevel.ERROR -> delegate.isLoggable(Level.SEVERE)
            GenericLogger.LogLevel.WARN -> delegate.isLoggable(Level.WARNING)
            GenericLogger.LogLevel.INFO -> delegate.isLoggable(Level.INFO)
            GenericLogger.LogLevel.DEBUG -> delegate.isLoggable(Level.FINE)
        }
    }

    override fun log(level: GenericLogger.LogLevel, msg: String, t: Throwable?) {
        val translatedLevel = when (level) {
            GenericLogger.LogLevel.ERROR -> Level.SEVERE
            GenericLogger.LogLevel.WARN -> Level.WARNING
            GenericLogger.LogLevel.INFO -> Level.INFO
            GenericLogger.LogLevel.DEBUG -> Level.FINE
        }
        // Only a non-null throwable goes to the three-argument overload, which attaches it to the
        // log record.
        if (t == null) delegate.log(translatedLevel, msg)
        else delegate.log(translatedLevel, msg, t)
    }
}
