/*
 * Sends push-notification requests to a relay server over HTTP and picks the relay path from the
 * platform channel. Each instance method builds a JSON POST against the base URL from the
 * "informer.push.relayurl" property, runs it synchronously on one shared OkHttp client and, where
 * a result is returned, decodes the JSON reply. Any failure is logged with the relay URL and
 * rethrown: InformerException and MXException pass through unchanged, and anything else is wrapped
 * as "pushUnexpected". The companion holds the shared client, the media type and the URL lookup,
 * which calls the property lookup anew on every access. A separate availability check sends a GET
 * to "verify" and turns every failure into false.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.err.InformerException
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.push.Identification
import com.vallezo.push.message.Message
import com.vallezo.push.message.Message.Channels
import com.vallezo.push.message.RelayResponse
import com.vallezo.push.message.TopicRegMessage
import com.vallezo.push.message.TopicRegResponse
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import psdi.util.MXException
import java.util.concurrent.TimeUnit

/**
 * Push service that sends messages through the configured relay server.
 */
class PushService(override val channel: Channels) : IPushService {
    /**
     * Name of the remote service used in relay endpoint URLs
     */
    private val serviceName: String = when (channel) {
        // The when is an expression, so it must cover every Channels value; adding an enum
        // constant will not compile until it gets a branch here.
        Channels.iOS -> "apns"
        Channels.Android -> "fcm"
    }

    override fun sendMessage(msg: Message): RelayResponse = runCatching {
        val requestBuilder = Request.Builder()
        // The path is built from segments appended to the base path, so for the Android channel a
        // base path of /push becomes /push/fcm/message.
        requestBuilder.url(relayBaseUrl.newBuilder().addPathSegment(serviceName).addPathSegment("message").build())
        requestBuilder.addHeader("Accept", "application/json")
        requestBuilder.post(RequestBody.create(MEDIA_TYPE_JSON, Json.encodeToString(msg)))

        val request = requestBuilder.build()

        // execute() blocks the calling thread for at most the client's one-minute call timeout,
        // and use closes the response on every path, including the throw below.
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // The error body is trimmed and becomes the second message argument; a missing
                // body becomes an empty string.
                val responseMsg = response.body()?.string()?.trim() ?: ""
                throw InformerException("pushHttpErrorContent", arrayOf<Any?>(response.code(), responseMsg))
            }
            // A null body or malformed JSON throws here, and getOrElse below wraps that as
            // "pushUnexpected".
            Json.decodeFromString<RelayResponse>(response.body()!!.string())
        }
    }.getOrElse { e ->
        logger.error("Error attempting to communicate with Push Relay server at $relayUrl", e)

        // runCatching also catches the InformerException thrown inside the block, so this type
        // check keeps it from being wrapped a second time.
        if (e is InformerException || e is MXException) throw e else throw InformerException(
            "pushUnexpected", arrayOf(e.message), e
        )
    }

    /**
     * Registers an identification with the relay server's service account endpoint.
     *
     * **This method does not perform any checks on the given [identification]**
     */
    override fun registerIdentifications(identification: Identification) {
        // No result is returned, so onFailure is used instead of getOrElse; the throw inside it
        // still reaches the caller. No Accept header is sent and a successful reply body is never
        // read.
        runCatching {
            val requestBuilder = Request.Builder()
            requestBuilder.url(
                relayBaseUrl.newBuilder()
                    .addPathSegment(serviceName)
                    .addPathSegment("serviceaccount")
                    .build()
            )
            requestBuilder.post(RequestBody.create(MEDIA_TYPE_JSON, Json.encodeToString(identification)))

            val request = requestBuilder.build()

            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Unlike the other methods, the error body is passed untrimmed and may be
                    // null.
                    throw InformerException("pushHttpErrorContent", arrayOf<Any?>(response.code(), response.body()?.string()))
                }
            }
        }.onFailure { e ->
            logger.error("Error attempting to communicate with Push Relay server at $relayUrl", e)

            if (e is InformerException || e is MXException) throw e else throw InformerException(
                "pushUnexpected", arrayOf(e.message), e
            )
        }
    }

    override fun subscribeToTopic(msg: TopicRegMessage): TopicRegResponse = runCatching {
        val requestBuilder = Request.Builder()
        // The topic endpoints carry no serviceName segment, so iOS and Android instances post to
        // the same path.
        requestBuilder.url(relayBaseUrl.newBuilder().addPathSegment("topics").addPathSegment("subscribe").build())
        requestBuilder.addHeader("Accept", "application/json")
        requestBuilder.post(RequestBody.create(MEDIA_TYPE_JSON, Json.encodeToString(msg)))

        val request = requestBuilder.build()

        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val responseMsg = response.body()?.string() ?: ""
                throw InformerException("pushHttpErrorContent", arrayOf<Any?>(response.code(), responseMsg))
            }
            Json.decodeFromString<TopicRegResponse>(response.body()!!.string())
        }
    }.getOrElse { e ->
        logger.error("Error attempting to communicate with Push Relay server at $relayUrl", e)

        if (e is InformerException || e is MXException) throw e else throw InformerException(
            "pushUnexpected", arrayOf(e.message), e
        )
    }

    /**
     * This matches subscribeToTopic except for the final "unsubscribe" path segment.
     */
    override fun unsubscribeFromTopic(msg: TopicRegMessage): TopicRegResponse = runCatching {
        val requestBuilder = Request.Builder()
        requestBuilder.url(relayBaseUrl.newBuilder().addPathSegment("topics").addPathSegment("unsubscribe").build())
        requestBuilder.addHeader("Accept", "application/json")
        requestBuilder.post(RequestBody.create(MEDIA_TYPE_JSON, Json.encodeToString(msg)))

        val request = requestBuilder.build()

        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val responseMsg = response.body()?.string() ?: ""
                throw InformerException("pushHttpErrorContent", arrayOf<Any?>(response.code(), responseMsg))
            }
            Json.decodeFromString<TopicRegResponse>(response.body()!!.string())
        }
    }.getOrElse { e ->
        logger.error("Error attempting to communicate with Push Relay server at $relayUrl", e)

        if (e is InformerException || e is MXException) throw e else throw InformerException(
            "pushUnexpected", arrayOf(e.message), e
        )
    }

    // PushService's global objects (not tied to the instance of PushService)
    companion object {
        /**
         * Declared first, as the other members log through it.
         */
        private val logger = NotifyConstants.INFORMER_LOGGER

        /**
         * If the property is missing or HttpUrl.parse rejects it, the getter logs and throws
         * IllegalArgumentException. Inside the request methods that exception is caught by
         * runCatching and surfaces as "pushUnexpected".
         */
        private val relayBaseUrl: HttpUrl
            get() {
                return PropUtil.getProp("informer.push.relayurl")?.asString()?.let { HttpUrl.parse(it) }
                    ?: "The value of \"informer.push.relayurl\" is not a valid URL".also { logger.error(it) }
                        .let { throw IllegalArgumentException(it) }
            }

        /**
         * Tries to communicate with the configured relay server, determines
         * availability based on HTTP status content.
         */
        fun isPushRelayAvailable(): Boolean {
            // Catching Throwable means the check never throws, even when relayBaseUrl itself
            // fails; every error becomes false.
            return try {
                val requestBuilder = Request.Builder()
                requestBuilder.url(relayBaseUrl.newBuilder().addPathSegment("verify").build())
                requestBuilder.get()

                val request = requestBuilder.build()
                okHttpClient.newCall(request).execute().use { response ->
                    response.isSuccessful.also { successful ->
                        if (successful) {
                            // The body is read only when debug logging is on, because string()
                            // consumes the body and building the message costs a read.
                            if (logger.isDebugEnabled) {
                                // A failure while reading the body gives a placeholder message
                                // here instead of reaching the outer catch, which would report a
                                // successful relay as unavailable.
                                val msg = runCatching {
                                    """
                                    Attempting to communicate with Push Relay server at $relayBaseUrl was successful, 
                                    ${response.body()?.string() ?: ""}
                                """.trimIndent()
                                }.getOrElse { "(Unable to form error msg)" }
                                // The debug line logs the parsed base URL plus the relay's reply
                                // text.
                                logger.debug(msg)
                            }
                        } else {
                            // The error body is read only if error logging is enabled; the result
                            // is false either way.
                            if (logger.isErrorEnabled) {
                                val msg = runCatching {
                                    """
                                    Error attempting to communicate with Push Relay server at $relayBaseUrl, Response: 
                                    ${response.body()?.string() ?: ""}
                                """.trimIndent()
                                }.getOrElse { "(Unable to form error msg)" }
                                logger.error(msg)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                if (logger.isErrorEnabled) {
                    // relayBaseUrl may itself have caused the exception, so reading it again can
                    // throw; runCatching then falls back to the placeholder text.
                    val msg = runCatching {
                        "Error attempting to communicate with Push Relay server at $relayBaseUrl, Error: ${e.message}"
                    }.getOrElse { "(Unable to form error msg)" }
                    logger.error(msg)
                }
                // Any exception, including a timeout or a bad URL, counts as unavailable.
                false
            }
        }

        /**
         * The lazy client is built on first use and shared by all instances and the availability
         * check; callTimeout limits the whole call, from connect through reading the body.
         */
        private val okHttpClient: OkHttpClient by lazy {
            OkHttpClient.Builder().callTimeout(1, TimeUnit.MINUTES).build()
        }
        /**
         * This is evaluated when the companion is initialized, ahead of any request that posts
         * with it.
         */
        private val MEDIA_TYPE_JSON: MediaType = MediaType.get("application/json; charset=utf-8")

        /**
         * Relay server URL.
         */
        val relayUrl: String
            get() = runCatching { relayBaseUrl.toString() }
                .getOrElse { PropUtil.getProp("informer.push.relayurl")?.asString() ?: "" }
    }
}
