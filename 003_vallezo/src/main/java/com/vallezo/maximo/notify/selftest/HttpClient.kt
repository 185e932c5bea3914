/*
 * Builds an OkHttp client that accepts every cookie, follows redirects, and keeps the
 * Authorization header on same-host network hops; each call gets its own cookie store.
 */
package com.vallezo.maximo.notify.selftest

import java.net.CookieManager
import java.net.CookiePolicy
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient

fun newHttpClient(): OkHttpClient {
    val cookieManager = CookieManager().apply{
        setCookiePolicy(CookiePolicy.ACCEPT_ALL)
    }

    return OkHttpClient.Builder()
        .cookieJar(JavaNetCookieJar(cookieManager))
        .followRedirects(true)
        .followSslRedirects(true)
        .addNetworkInterceptor(ForceAuthenticationHeaderInterceptor())
        .build()
}
