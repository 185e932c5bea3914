package com.vallezo.maximo.notify.util

import com.vallezo.maximo.notify.NotifyService
import java.rmi.RemoteException
import psdi.server.MXServer
import psdi.server.Service
import psdi.util.MXApplicationException

/**
 * Converts a [RemoteException] into a [MXApplicationException].
 */
fun RemoteException.asMXException(): MXApplicationException {
    // Keeps the RemoteException as the cause, under group "system" and key "remoteexception".
    return MXApplicationException("system", "remoteexception", this)
}

/**
 * Retrieves Maximo services which subclass the base [Service] class, and provides typesafe return values.
 * @param serviceName The name of the Maximo service to retrieve.
 */
inline fun <reified T : Service> MXServer.lookupService(serviceName: String): T? {
    val foundService = this.lookupLocal(serviceName)
    // With T? a null lookup passes the check and is returned as null. Only a non-null service of
    // another type fails, with IllegalArgumentException.
    require(foundService is T?) {"""Service "$serviceName" is not of expected type ${T::class.qualifiedName}"""}
    return foundService as T?
}

/**
 * Convenience property to retrieve a typed reference to the [NotifyService].
 */
val MXServer.notifyService: NotifyService
    get() = requireNotNull(lookupService<NotifyService>("NOTIFY"))
