/*
 * A marker interface for queue processors that run catalog jobs.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.queue.QueueProcessor

interface JobQueueProcessor : QueueProcessor {

}
