/*
 * Overrides processorCategory with PUSH.Q and inherits everything else from
 * QueueProcessorMonitorSet.
 */
package com.vallezo.maximo.notify.virtual

import java.rmi.RemoteException

import psdi.mbo.MboServerInterface

class PushQueueProcessorMonitorSet @Throws(RemoteException::class) constructor(ms: MboServerInterface) : QueueProcessorMonitorSet(ms) {

    override val processorCategory: String = "PUSH.Q"

}
