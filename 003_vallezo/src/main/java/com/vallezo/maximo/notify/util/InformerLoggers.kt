/*
 * Loggers created on first use, each with a fallback when the factory returns null: informer falls
 * back to the application logger, and the installer logger falls back to informer.
 */
package com.vallezo.maximo.notify.util

import psdi.util.logging.FixedLoggers
import psdi.util.logging.MXLogger
import psdi.util.logging.MXLoggerFactory

object InformerLoggers {
	val informer: MXLogger by lazy { MXLoggerFactory.getLogger("maximo.informer") ?: FixedLoggers.APPLOGGER }
	val informerInstaller: MXLogger by lazy { MXLoggerFactory.getLogger("maximo.informer.installer") ?: informer }
}
