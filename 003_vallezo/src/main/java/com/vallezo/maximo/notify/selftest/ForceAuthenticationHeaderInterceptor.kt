package com.vallezo.maximo.notify.selftest

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Remembers the last Authorization header seen and adds it to requests that carry none.
 */
class ForceAuthenticationHeaderInterceptor : Interceptor {

    /**
     * One value per interceptor, shared by every request that goes through this client.
     */
    private var credentials: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        // Runs on each network hop, so a request without the header, such as a redirect hop, gets
        // the last one seen.
        val request: Request = when (chain.request().headers("Authorization").size) {
            0 -> if (credentials == null) {
                chain.request()
            } else {
                chain.request().newBuilder()
                    .addHeader("Authorization", credentials!!)
                    .build()
            }
            else -> {
                credentials = chain.request().header("Authorization")
                chain.request()
            }
        }

        return chain.proceed(request)
    }
}
