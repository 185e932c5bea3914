package com.vallezo.maximo.notify.queue.notification

/**
 * Base of the job specs run by the queues. It holds no state, so serializable subclasses encode
 * only their own properties.
 */
abstract class JobRunSpec
