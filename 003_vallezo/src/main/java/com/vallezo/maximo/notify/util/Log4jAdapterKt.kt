/*
 * Extension that wraps any log4j Logger in a Log4jAdapter.
 */
@file:JvmName("Log4jAdapterKt")

package com.vallezo.maximo.notify.util

import org.apache.log4j.Logger

fun Logger.toGenericLogger(): GenericLogger {
    return Log4jAdapter(this);
}
