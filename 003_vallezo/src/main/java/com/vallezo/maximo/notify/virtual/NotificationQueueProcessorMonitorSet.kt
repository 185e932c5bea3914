/*
 * Overrides processorCategory with NOTIFICATION.Q and inherits all other behaviour from
 * QueueProcessorMonitorSet.
 */
package com.vallezo.maximo.notify.virtual

import java.rmi.RemoteException

import psdi.mbo.MboServerInterface

class NotificationQueueProcessorMonitorSet @Throws(RemoteException::class) constructor(ms: MboServerInterface) : QueueProcessorMonitorSet(ms) {

    override val processorCategory: String = "NOTIFICATION.Q"

}
