package com.vallezo.maximo.notify.selftest

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Remembers the last Authorization header seen and adds it to requests to the same host that carry none.
 */
class ForceAuthenticationHeaderInterceptor : Interceptor {

    /**
     * One value per interceptor, shared by every request that goes through this client.
     */
    private var credentials: String? = null

    private var credentialsHost: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        // Runs on each network hop, so a request without the header, such as a redirect hop, gets
        // the last one seen when it goes to the same host.
        val request: Request = when (chain.request().headers("Authorization").size) {
            0 -> if (credentials == null || chain.request().url.host != credentialsHost) {
                chain.request()
            } else {
                chain.request().newBuilder()
                    .addHeader("Authorization", credentials!!)
                    .build()
            }
            else -> {
                credentials = chain.request().header("Authorization")
                credentialsHost = chain.request().url.host
                chain.request()
            }
        }

        return chain.proceed(request)
    }
}
