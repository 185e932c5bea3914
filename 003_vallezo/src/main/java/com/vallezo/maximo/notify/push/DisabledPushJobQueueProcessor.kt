package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.queue.AbstractQueueProcessor
import com.vallezo.maximo.notify.util.NotifyConstants

/**
 * Push queue processor used when push processing is disabled; it starts without running anything.
 */
class DisabledPushJobQueueProcessor : AbstractQueueProcessor(NotifyConstants.INFORMER_PUSH_LOGGER), PushJobQueueProcessor {

    /**
     * Replaces the standard process loop so that a disabled queue never loops.
     */
    override fun process() {
        //-- Does Nothing
    }

    /**
     * Reports a successful startup even though no thread is created.
     */
    override fun performStartup(): Boolean = true

    override fun performShutdown() {}

    override fun performProcess() {}

    /**
     * @return True If processor is OK to be shutdown. False if the process should not be considered shutdown yet.
     */
    override fun determineShutdown(): Boolean = !started
}
