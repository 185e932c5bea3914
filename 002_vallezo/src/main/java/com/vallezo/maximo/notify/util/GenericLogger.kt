package com.vallezo.maximo.notify.util

/**
 * Minimal logging interface, so that callers are not bound to a particular logging library.
 */
interface GenericLogger {
    /**
     * Ordered from most to least severe. Every adapter must map every constant, since its when
     * expressions are exhaustive; adding a constant stops adapters from compiling until they map
     * it.
     */
    enum class LogLevel {
        ERROR,
        WARN,
        INFO,
        DEBUG
    }

    /** Whether a message for the given level is logged */
    fun isEnabled(level: LogLevel): Boolean

    /** Log with given level. The [t] is optional payload exception. */
    fun log(level: LogLevel, msg: String, t: Throwable? = null)

    /** Convenience method to log at [LogLevel.ERROR] level. The [t] is optional payload exception. */
    fun error(msg: String, t: Throwable? = null) =
        log(LogLevel.ERROR, msg, t)

    /** Convenience method to log at [LogLevel.WARN] level. The [t] is optional payload exception. */
    fun warn(msg: String, t: Throwable? = null) =
        log(LogLevel.WARN, msg, t)

    /** Convenience method to log at [LogLevel.INFO] level. The [t] is optional payload exception. */
    fun info(msg: String, t: Throwable? = null) =
        log(LogLevel.INFO, msg, t)

    /** Convenience method to log at [LogLevel.DEBUG] level. The [t] is optional payload exception. */
    fun debug(msg: String, t: Throwable? = null) =
        log(LogLevel.DEBUG, msg, t)


}
