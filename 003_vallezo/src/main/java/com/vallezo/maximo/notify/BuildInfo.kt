/*
 * Compile-time constants that identify this build's version and timestamp.
 */
package com.vallezo.maximo.notify

object BuildInfo {
    const val VERSION: String = "6.4.0"
    const val BUILD_TIMESTAMP: String = "2025-09-02T14:47:59.403579469Z"
}
