/*
 * Runs the notification self-test over HTTP by posting JSON to one Maximo URL and naming each
 * remote method in an action query parameter. login stores the basic and MAXAUTH credentials that
 * makeCall later attaches, so it must run before any other call when either header is enabled.
 * Each public method builds a flat JSON map and hands it to makeCall. In the callback,
 * handleResponse unwraps the "return" string and deserialize turns that text into the expected
 * result type. The session that login returns supplies the sessionId each later request carries.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.vallezo.maximo.notify.selftest

import com.vallezo.maximo.notify.xml.CatalogObjects
import com.vallezo.maximo.notify.xml.NotificationId
import com.vallezo.maximo.notify.xml.NotificationIds
import com.vallezo.maximo.notify.xml.NotificationSession
import com.vallezo.maximo.notify.xml.ProfileResource
import com.vallezo.maximo.notify.xml.ProfileResourceList
import com.vallezo.maximo.notify.xml.UserProfile
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.ByteString
import java.nio.charset.StandardCharsets

/**
 * useHttpAuth and useMaxAuth are independent, so a request can carry either header, both or
 * neither.
 */
class OslcSelfTestDriver(private val maximoUrl: String, private val useHttpAuth: Boolean,
                         private val useMaxAuth: Boolean) : BaseSelfTestDriver() {
    private val client: OkHttpClient = newHttpClient()
    private val jsonMediaType = MediaType.get("application/json")

    /**
     * Set by login. makeCall reads it only when useHttpAuth is true, so a call before login with
     * that flag set throws UninitializedPropertyAccessException.
     */
    private lateinit var credential: String

    /**
     * Set by login. makeCall reads it only when useMaxAuth is true; before login it is
     * uninitialized.
     */
    private lateinit var maxAuth: String

    /**
     * Compact encoder for request bodies: serializing the Map<String, JsonElement> yields one flat
     * JSON object on a single line.
     */
    private val formatter = Json { prettyPrint = false }

    override fun login(userName: String, password: String, extras: String): NotificationSession {
        credential = Credentials.basic(userName, password)

        // Same base64 of user:password in ISO-8859-1 as the basic credential, but without the
        // scheme prefix, as the MAXAUTH header value.
        maxAuth = ByteString.encodeString("$userName:$password", StandardCharsets.ISO_8859_1).base64()

        val body = mapOf<String, JsonElement>(
                "userName" to JsonPrimitive(userName),
                "password" to JsonPrimitive(password),
                "deviceName" to JsonPrimitive("Informer Self Test"),
                "deviceSerialNumber" to JsonPrimitive("0001"),
                "deviceOS" to JsonPrimitive("Java"),
                "compressionSupported" to JsonPrimitive(false),
                "extras" to JsonPrimitive(extras))

        // Both credentials are assigned above because makeCall already attaches them to this login
        // request.
        return makeCall("wsmethod:login", body) { response ->
            val txt = handleResponse(response)
            // The cast throws ClassCastException if deserialize yields any other type; the same
            // holds for every method below.
            val ns = deserialize(txt) as NotificationSession
            return@makeCall ns
        }
    }

    override fun logout(session: NotificationSession) {
        val body = mapOf<String, JsonElement>(
                "sessionId" to JsonPrimitive(session.sessionId))
        makeCall("wsmethod:logout", body) { response -> handleResponse(response) }
    }

    override fun getNotificationIds(session: NotificationSession,
                                    profile: String) : NotificationIds {
        val body = mapOf<String, JsonElement>(
                "notificationName" to JsonPrimitive(profile),
                "sessionId" to JsonPrimitive(session.sessionId))

        return makeCall("wsmethod:getNotificationIds", body) { response ->
            val txt = handleResponse(response)
            val ids = deserialize(txt) as NotificationIds
            return@makeCall ids
        }
    }

    override fun getNotificationId(session: NotificationSession,
                                   notificationId: Long) : NotificationId {
        val body = mapOf<String, JsonElement>(
                "notificationId" to JsonPrimitive(notificationId),
                "sessionId" to JsonPrimitive(session.sessionId))

        // The remote action is getNotification, singular, although this method is
        // getNotificationId.
        return makeCall("wsmethod:getNotification", body) { response ->
            val txt = handleResponse(response)
            val ids = deserialize(txt) as NotificationId
            return@makeCall ids
        }
    }

    override fun getCatalogBaseline(session: NotificationSession, profile: String,
                                    catalog: String, langCode: String,
                                    partitionName: String) : CatalogObjects {
        // The sequence value -1 is fixed here; callers cannot choose it.
        val body = mapOf<String, JsonElement>(
                "sessionId" to JsonPrimitive(session.sessionId),
                "notificationName" to JsonPrimitive(profile),
                "catalogName" to JsonPrimitive(catalog),
                "langCode" to JsonPrimitive(langCode),
                "partitionName" to JsonPrimitive(partitionName),
                "sequence" to JsonPrimitive(-1))

        return makeCall("wsmethod:getCatalogBaseline", body) { response ->
            val txt = handleResponse(response)
            val objts = deserialize(txt) as CatalogObjects
            return@makeCall objts
        }
    }

    override fun getUserProfile(session: NotificationSession) : UserProfile {
        val body = mapOf<String, JsonElement>(
                "sessionId" to JsonPrimitive(session.sessionId))

        return makeCall("wsmethod:getUserProfile", body) { response ->
            val txt = handleResponse(response)
            val up = deserialize(txt) as UserProfile
            return@makeCall up
        }
    }

    override fun getAvailableResources(session: NotificationSession,
                                       profile: String) : ProfileResourceList {
        val body = mapOf<String, JsonElement>(
                "sessionId" to JsonPrimitive(session.sessionId),
                "profile" to JsonPrimitive(profile)
        )

        return makeCall("wsmethod:getAvailableResources", body) { response ->
            val txt = handleResponse(response)
            val list = deserialize(txt) as ProfileResourceList
            return@makeCall list
        }
    }

    override fun getResource(session: NotificationSession,
                             profile: String, resource: String, langCode: String,
                             version: Int) : ProfileResource {
        // offset 0 and length 10 are fixed, so every request asks for the same window whatever the
        // caller passes.
        val body = mapOf<String, JsonElement>(
                "sessionId" to JsonPrimitive(session.sessionId),
                "profile" to JsonPrimitive(profile),
                "resource" to JsonPrimitive(resource),
                "langCode" to JsonPrimitive(langCode),
                "version" to JsonPrimitive(version),
                "offset" to JsonPrimitive(0),
                "length" to JsonPrimitive(10)
        )

        return makeCall("wsmethod:getResource", body) { response ->
            val txt = handleResponse(response)
            val resource = deserialize(txt) as ProfileResource
            return@makeCall resource
        }
    }

    /**
     * Turns a response into payload text. On 200 with body {"return":"abc"} it returns abc, and on
     * 200 with an empty body or no return key it returns an empty string. A 401 becomes an
     * IllegalStateException carrying Error.message from the JSON body, and any other code throws
     * with only the code.
     */
    private fun handleResponse(response: Response) : String {
        // The body is read once here, before the status is checked, and a missing body becomes
        // empty text.
        val txt = response.body()?.string() ?: ""
        when {
            response.code() == 200 -> {
                if (txt.isEmpty()) return ""
                val json = Json.parseToJsonElement(txt)
                // jsonPrimitive throws if return holds an object or array instead of a scalar.
                return json.jsonObject["return"]?.jsonPrimitive?.content ?: ""
            }
            response.code() == 401 -> {
                val json = Json.parseToJsonElement(txt)
                val fault = json.jsonObject["Error"]?.jsonObject?.get("message")?.jsonPrimitive?.content ?: ""

                throw IllegalStateException("Received an unexpected code: ${response.code()}: $fault.")
            }
            else -> {
                throw IllegalStateException("Unhandled response code: ${response.code()}")
            }
        }
    }

    /**
     * Builds and synchronously runs one POST per call. The base URL gains the lean=1 and action
     * query parameters, the body is the map as compact JSON, and the auth headers follow the
     * constructor flags. For example, action wsmethod:logout adds lean=1 and
     * action=wsmethod:logout to the URL's query.
     */
    private fun <R> makeCall(action: String,
                             body: Map<String, JsonElement>,
                             block: (Response) -> R): R {
        // The URL is parsed again on every call, and an unparsable URL fails here before any
        // network use.
        val httpUrl = (HttpUrl.parse(maximoUrl)
                ?: throw IllegalStateException("Error wil maximo url: $maximoUrl"))

        val builder = httpUrl.newBuilder()
        builder.addQueryParameter("lean", "1")
        builder.addQueryParameter("action", action)

        val request = Request.Builder()
                .url(builder.build())
                .post(RequestBody.create(jsonMediaType, formatter.encodeToString(body)))

        if (useHttpAuth) {
            request.addHeader("Authorization", credential)
        }

        if (useMaxAuth) {
            request.addHeader("MAXAUTH", maxAuth)
        }

        // use closes the response once block returns, so block must read the body inside it; the
        // block's value is returned.
        return client.newCall(request.build()).execute().use { response -> block(response) }
    }
}
