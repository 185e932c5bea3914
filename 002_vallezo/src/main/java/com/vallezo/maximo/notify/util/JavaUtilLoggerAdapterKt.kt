/*
 * Wraps a java.util.logging Logger as a GenericLogger via JavaUtilLoggerAdapter.
 */
@file:JvmName("JavaUtilLoggerAdapterKt")

package com.vallezo.maximo.notify.util

import java.util.logging.Logger

fun Logger.toGenericLogger(): GenericLogger = JavaUtilLoggerAdapter(this)
