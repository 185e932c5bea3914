/*
 * Shares one Gson instance, created lazily on first use.
 */
package com.vallezo.maximo.notify.queue.catalog

import com.google.gson.Gson

object GsonFactory {
	private val gson: Gson by lazy { Gson() }
	
	val gsonInstance: Gson
		get() = gson
}
