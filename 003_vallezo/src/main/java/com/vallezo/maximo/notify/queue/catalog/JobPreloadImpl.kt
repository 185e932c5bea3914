package com.vallezo.maximo.notify.queue.catalog

import com.google.gson.Gson

/** Deserializes the JSON into an instance of the reified type. */
inline fun <reified T : Any> Gson.fromJson( json: String  ): T {
	// Type arguments of T are erased; only its raw class guides parsing.
	return fromJson( json, T::class.java )
}
