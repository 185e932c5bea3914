/*
 * A NotifyFault subclass whose only content is a fixed bracketed message key.
 */
package com.vallezo.maximo.notify.util

class CommandStillExecutingFault : NotifyFault("[informer:commandStillExecuting]")
