@file:JvmName("GenericLoggerKt")

package com.vallezo.maximo.notify.util

/** Evaluates the [lazyMsg] lambda only if the requested [level] is enabled. The [e] throwable is passed on if provided */
inline fun GenericLogger.logLazy(level: GenericLogger.LogLevel, e: Throwable? = null, lazyMsg: () -> String) {
    // The level is checked before the lambda runs, so a disabled level never builds the message.
    if (isEnabled(level)) {
        // A failing message lambda is replaced by a fixed text; the given throwable is still logged
        val msg = runCatching { lazyMsg() }.getOrDefault("(Unable to form error msg)")
        // With a null throwable, the overload without one is called, which relies on the default
        // of log.
        if (e != null) log(level, msg, e)
        else log(level, msg)
    }
}

/** Evaluates the [lazyMsg] lambda only if [GenericLogger.LogLevel.ERROR] is enabled. The [e] throwable is passed on if provided */
inline fun GenericLogger.errorLazy(e: Throwable? = null, lazyMsg: () -> String) {
    // Because these functions are inline, the message lambda is not allocated as an object on each
    // call.
    return logLazy(GenericLogger.LogLevel.ERROR, e, lazyMsg);
}
/** Evaluates the [lazyMsg] lambda only if [GenericLogger.LogLevel.WARN] is enabled. The [e] throwable is passed on if provided */
inline fun GenericLogger.warnLazy(e: Throwable? = null, lazyMsg: () -> String) {
    return logLazy(GenericLogger.LogLevel.WARN, e, lazyMsg);
}
/** Evaluates the [lazyMsg] lambda only if [GenericLogger.LogLevel.INFO] is enabled. The [e] throwable is passed on if provided */
inline fun GenericLogger.infoLazy(e: Throwable? = null, lazyMsg: () -> String) {
    return logLazy(GenericLogger.LogLevel.INFO, e, lazyMsg);
}
/** Evaluates the [lazyMsg] lambda only if [GenericLogger.LogLevel.DEBUG] is enabled. The [e] throwable is passed on if provided */
inline fun GenericLogger.debugLazy(e: Throwable? = null, lazyMsg: () -> String) {
    return logLazy(GenericLogger.LogLevel.DEBUG, e, lazyMsg);
}
