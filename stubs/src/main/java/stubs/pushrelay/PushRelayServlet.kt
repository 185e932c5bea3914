/*
 * Stand-in for the outside push relay that the add-on's push/PushService calls (informer.push.relayurl), served by
 * the host stand-in's web server at the settings' mxe.pushrelay.path. It delivers nothing: no message goes to APNs
 * or FCM, and no credential is checked with them. It answers the add-on's calls in the JSON the add-on decodes:
 *   GET  <base>/verify                          200 with a line of text
 *   POST <base>/<apns|fcm>/message              RelayResponse: one result per device token and per topic
 *   POST <base>/<apns|fcm>/serviceaccount       200, no body (400 when appName or credential is blank)
 *   POST <base>/topics/subscribe|unsubscribe    TopicRegResponse
 * and records every request in memory (the latest 1000; a body that is not JSON as its text; the credential and
 * password of an identification only by their length), readable as a JSON array at GET <base>/received.
 * A device token is invalid when it is blank or holds a character other than a letter, digit, '-', '_', ':' or '.':
 * a message answers it as not accepted and lists it in invalidTokens, a topic registration lists it in invalidTokens.
 * A topic is invalid when it is blank or holds a character other than a letter, digit, '-', '_', '.', '~' or '%':
 * a message answers it as not accepted, a topic registration answers an error for each of its regIds.
 * A malformed body, or a message whose channel is not the service's (apns: iOS, fcm: Android), gets 400 with the reason.
 * Not rebuilt: delivery, topic membership, APNs feedback, persistence of what was received.
 */
package stubs.pushrelay

import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PushRelayServlet : HttpServlet() {
    private val received = java.util.ArrayDeque<JsonObject>()

    override fun service(req: HttpServletRequest, resp: HttpServletResponse) {
        val path = req.pathInfo ?: "/"
        val text = if (req.method == "POST") req.reader.readText() else null
        var body: JsonElement = text?.let { JsonPrimitive(it) } ?: JsonNull
        val (status, answer) = try {
            body = text?.let { Json.parseToJsonElement(it) } ?: JsonNull
            answer(req.method, path, body)
        } catch (e: Exception) {
            400 to "Malformed request: $e"
        }
        if (path != "/received") record(req.method, path, body, status)
        resp.status = status
        if (answer == null) return
        resp.contentType = (if (answer is JsonElement) "application/json" else "text/plain") + ";charset=UTF-8"
        resp.writer.print(answer)
    }

    /** The status and body (a JsonElement, a text or none) of a request. */
    private fun answer(method: String, path: String, body: JsonElement): Pair<Int, Any?> {
        val p = path.trim('/').split('/')
        return when {
            method == "GET" && path == "/verify" -> 200 to "Push relay stand-in of the host stand-in: no delivery to APNs or FCM"
            method == "GET" && path == "/received" -> 200 to synchronized(received) { JsonArray(received.toList()) }
            method == "POST" && p.size == 2 && p[0] == "topics" && p[1] in setOf("subscribe", "unsubscribe") -> 200 to topicReg(body.jsonObject)
            method == "POST" && p.size == 2 && p[0] in CHANNELS && p[1] in setOf("message", "serviceaccount") -> {
                val o = body.jsonObject
                if (p[1] == "serviceaccount") {
                    if (o.str("appName").isBlank() || o.str("credential").isBlank()) 400 to "appName and credential are required" else 200 to null
                } else if (o.str("channel") != CHANNELS[p[0]]) {
                    400 to "Channel ${o.str("channel")} is not served by ${p[0]}"
                } else 200 to message(o)
            }
            else -> 404 to "No relay endpoint $method $path"
        }
    }

    private fun message(o: JsonObject): JsonObject {
        val target = o.getValue("target").jsonObject
        val devices = target.getValue("devices").jsonArray.map { it.jsonPrimitive.content }
        val topics = target.getValue("topics").jsonArray.map { it.jsonPrimitive.content }
        return buildJsonObject {
            put("results", buildJsonArray {
                devices.forEach { add(result("DEVICE", it, TOKEN.matches(it), "invalid device token")) }
                topics.forEach { add(result("TOPIC", it, TOPIC.matches(it), "invalid topic name")) }
            })
            put("invalidTokens", JsonArray(devices.filterNot { TOKEN.matches(it) }.map(::JsonPrimitive)))
        }
    }

    private fun result(type: String, target: String, accepted: Boolean, reason: String) = buildJsonObject {
        put("accepted", accepted)
        put("type", type)
        put("target", target)
        if (!accepted) put("reason", reason)
    }

    private fun topicReg(o: JsonObject): JsonObject {
        val topicOk = TOPIC.matches(o.str("topic"))
        val regIds = o.getValue("regIds").jsonArray.map { it.jsonPrimitive.content }
        return buildJsonObject {
            put("errors", buildJsonArray {
                if (!topicOk) regIds.forEach { add(buildJsonObject { put("regId", it); put("reason", "invalid topic name") }) }
            })
            put("invalidTokens", JsonArray(regIds.filterNot { TOKEN.matches(it) }.map(::JsonPrimitive)))
        }
    }

    private fun record(method: String, path: String, body: JsonElement, status: Int) {
        val kept = if (path.endsWith("/serviceaccount") && body is JsonObject) JsonObject(body.mapValues { (k, v) ->
            if (k == "credential" || k == "password") JsonPrimitive("(${(v as? JsonPrimitive)?.content?.length ?: 0} characters)") else v
        }) else body
        val r = buildJsonObject {
            put("time", java.time.Instant.now().toString())
            put("method", method)
            put("path", path)
            put("body", kept)
            put("status", status)
        }
        synchronized(received) {
            received.addLast(r)
            if (received.size > 1000) received.removeFirst()
        }
    }

    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    private companion object {
        val CHANNELS = mapOf("apns" to "iOS", "fcm" to "Android")
        val TOKEN = Regex("[A-Za-z0-9_:.-]+")
        val TOPIC = Regex("[A-Za-z0-9_.~%-]+")
    }
}
