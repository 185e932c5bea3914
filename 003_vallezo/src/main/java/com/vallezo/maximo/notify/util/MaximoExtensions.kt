package com.vallezo.maximo.notify.util

import com.vallezo.maximo.notify.NotifyService
import java.rmi.RemoteException
import psdi.server.MXServer
import psdi.server.Service
import psdi.util.MXApplicationException

/**
 * Gets a "MaximoException" which wraps the remote exception
 */
@Suppress("unused")
fun RemoteException.asMXException(): MXApplicationException {
    return MXApplicationException("system", "remoteexception", this)
}

/**
 * Get an instance of the specified [Service] reified generic type, or null if no such service is registered
 */
inline fun <reified T : Service> MXServer.lookupService(serviceName: String): T? {
    // Null also matches T?, so an unregistered service yields null; only a service of another type
    // throws IllegalArgumentException.
    return when (val foundService = this.lookupLocal(serviceName)) {
        is T? -> foundService
        else -> throw kotlin.IllegalArgumentException("Service \"$serviceName\" is not of expected type ${T::class.qualifiedName}")
    }
}

/**
 * requireNotNull throws IllegalArgumentException when no "NOTIFY" service is registered.
 */
val MXServer.notifyService: NotifyService
    get() = requireNotNull(this.lookupService<NotifyService>("NOTIFY"))
