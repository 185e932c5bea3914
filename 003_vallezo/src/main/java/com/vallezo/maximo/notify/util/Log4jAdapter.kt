/*
 * Adapts a log4j Logger to the GenericLogger interface by mapping each of its four levels to the
 * log4j level of the same name, for both the enabled check and the write.
 */
package com.vallezo.maximo.notify.util

import org.apache.log4j.Level
import org.apache.log4j.Logger

class Log4jAdapter(private val delegate: Logger): GenericLogger {

    override fun isEnabled(level: GenericLogger.LogLevel): Boolean {
        return when(level){
            GenericLogger.LogLevel.ERROR-> delegate.isEnabledFor(Level.ERROR)
            GenericLogger.LogLevel.WARN-> delegate.isEnabledFor(Level.WARN)
            GenericLogger.LogLevel.INFO-> delegate.isEnabledFor(Level.INFO)
            GenericLogger.LogLevel.DEBUG-> delegate.isEnabledFor(Level.DEBUG)
        }
    }

    override fun log(level: GenericLogger.LogLevel, msg: String, t: Throwable?) {
        val translatedLevel = when(level){
            GenericLogger.LogLevel.ERROR-> Level.ERROR
            GenericLogger.LogLevel.WARN-> Level.WARN
            GenericLogger.LogLevel.INFO-> Level.INFO
            GenericLogger.LogLevel.DEBUG-> Level.DEBUG
        }
        // A null throwable uses the log call that takes no throwable argument.
        if(t == null){
            delegate.log(translatedLevel, msg);
        }else{
            delegate.log(translatedLevel, msg, t);

        }
    }

}
