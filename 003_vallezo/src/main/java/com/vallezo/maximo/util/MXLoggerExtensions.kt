/*
 * Adds level-checked logging to MXLogger: each function builds its message only when its level is
 * enabled, then logs it with or without the throwable.
 */
package com.vallezo.maximo.util

import psdi.util.logging.MXLogger

/**
 * Being inline, the message lambda is not allocated, so a disabled level costs only the
 * isErrorEnabled check.
 */
inline fun MXLogger.errorLazy(e: Throwable? = null, lazyMsg: () -> String) {
    if (this.isErrorEnabled) {
        // A message lambda that throws must not break the caller, so its exception is swallowed
        // and a fixed placeholder text is logged.
        val msg = runCatching { lazyMsg() }
            .getOrElse { "(Unable to form error msg)" }

        if (e != null) {
            this.error(msg, e)
        } else {
            this.error(msg)
        }
    }
}

inline fun MXLogger.warnLazy(e: Throwable? = null, lazyMsg: () -> String) {
    if (this.isWarnEnabled) {
        val msg = runCatching { lazyMsg() }
            .getOrElse { "(Unable to form error msg)" }

        if (e != null) {
            this.warn(msg, e)
        } else {
            this.warn(msg)
        }
    }
}

inline fun MXLogger.infoLazy(e: Throwable? = null, lazyMsg: () -> String) {
    if (this.isInfoEnabled) {
        val msg = runCatching { lazyMsg() }
            .getOrElse { "(Unable to form error msg)" }

        if (e != null) {
            this.info(msg, e)
        } else {
            this.info(msg)
        }
    }
}

inline fun MXLogger.debugLazy(e: Throwable? = null, lazyMsg: () -> String) {
    if (this.isDebugEnabled) {
        val msg = runCatching { lazyMsg() }
            .getOrElse { "(Unable to form error msg)" }

        if (e != null) {
            this.debug(msg, e)
        } else {
            this.debug(msg)
        }
    }
}
