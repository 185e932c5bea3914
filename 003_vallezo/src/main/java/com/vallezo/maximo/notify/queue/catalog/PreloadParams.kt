/*
 * Holds the language code and optional partition name for a preload request.
 */
package com.vallezo.maximo.notify.queue.catalog

data class PreloadParams(
        val langCode : String,
        val partitionName : String?
)
