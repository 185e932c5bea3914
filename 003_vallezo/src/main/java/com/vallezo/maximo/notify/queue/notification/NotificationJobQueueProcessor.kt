/*
 * Marks queue processors that handle notification jobs, adding nothing to QueueProcessor.
 */
package com.vallezo.maximo.notify.queue.notification

import com.vallezo.maximo.notify.queue.QueueProcessor

interface NotificationJobQueueProcessor : QueueProcessor
