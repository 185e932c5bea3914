/*
 * Queue processor monitor set narrowed to the processor category CATALOG.Q.
 */
package com.vallezo.maximo.notify.virtual

import psdi.mbo.MboServerInterface

class CatalogQueueProcessorMonitorSet(ms: MboServerInterface) : QueueProcessorMonitorSet(ms) {

    override val processorCategory = "CATALOG.Q"

}
