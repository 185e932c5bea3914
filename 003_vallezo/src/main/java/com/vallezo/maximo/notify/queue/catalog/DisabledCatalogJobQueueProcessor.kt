/*
 * A queue processor that does nothing: startup always succeeds, and shutdown and processing are
 * empty.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.AbstractQueueProcessor
import com.vallezo.maximo.notify.util.NotifyConstants

/** Processor to replace other actual ones if desired */
class DisabledCatalogJobQueueProcessor
	: AbstractQueueProcessor( NotifyConstants.INFORMER_CRQP_LOGGER ),
		JobQueueProcessor {
				
	override fun performStartup(): Boolean { return true }
	override fun performShutdown() { }
	override fun performProcess() { }
	
	// Asks to shut down whenever the processor is not started.
	override fun determineShutdown(): Boolean = !started 
	
}
