/*
 * Marks a QueueProcessor as the one that handles push jobs.
 */
package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.queue.QueueProcessor

interface PushJobQueueProcessor: QueueProcessor
