/*
 * Holds a queue's total, active and in-error row counts.
 */
package com.vallezo.maximo.notify.push

data class QueueState(val countTotal: Int, val countActive: Int, val countError: Int)
