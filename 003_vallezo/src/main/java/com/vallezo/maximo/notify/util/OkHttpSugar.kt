/*
 * Builds OkHttp requests from a Request.Builder lambda and can execute them synchronously on a
 * client.
 */
package com.vallezo.maximo.notify.util

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Helpers for building and executing OkHttp requests.
 */
inline fun okhttpRequest( block: Request.Builder.() -> Unit ): Request {
    val builder = Request.Builder()
    block.invoke(builder)

    return builder.build()
}


/**
 * Blocks the calling thread until execute returns the Response.
 */
inline fun OkHttpClient.synchronousRequest( block: Request.Builder.() -> Unit ): Response
    = this.newCall( okhttpRequest(block) ).execute()
