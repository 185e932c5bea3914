/*
 * Normalizes any Throwable into an MXException, passing existing ones through and wrapping remote,
 * SQL and other errors.
 */
package com.vallezo.maximo.notify.err

import java.rmi.RemoteException
import java.sql.SQLException

import psdi.util.MXApplicationException
import psdi.util.MXException

/**
 * fallbackMessage is invoked only in the else branch; without it the throwable's message, or "",
 * is used.
 */
fun Throwable.toMXException(operation: String, fallbackMessage: (() -> String)? = null): MXException = when (this) {
    is MXException -> this
    is RemoteException -> MXApplicationException(
        "system",
        "remoteexception",
        this
    )
    is SQLException -> InformerSqlException(this)
    else -> InformerEvalException(operation, fallbackMessage?.invoke() ?: (message ?: ""), this)
}
