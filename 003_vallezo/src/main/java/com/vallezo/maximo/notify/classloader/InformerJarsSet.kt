/*
 * An Mbo set of InformerJars rows that enlists an InformerJarsTransactable in its transaction on
 * init, so commits reload Notify classes and commands.
 */
package com.vallezo.maximo.notify.classloader

import psdi.mbo.Mbo
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet

class InformerJarsSet(ms: MboServerInterface) : MboSet(ms) {
	override fun getMboInstance(ms: MboSet): Mbo = InformerJars(ms)

	override fun init() {
		super.init()
		mxTransaction.add(InformerJarsTransactable())
	}

}
