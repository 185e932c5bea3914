/*
 * Contract for code that applies an MboMutation to a Maximo business object.
 */
package com.vallezo.maximo.notify.util

import psdi.mbo.MboRemote

interface IMboMutator {
	fun mutate(mbo: MboRemote, mboMutation: MboMutation)
}
