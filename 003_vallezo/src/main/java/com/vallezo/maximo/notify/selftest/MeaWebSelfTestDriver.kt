/*
 * Runs a notification self test over SOAP against the endpoint at maximoUrl. Each public override
 * puts its parameters in a map and hands it to makeCall under an operation name. makeCall wraps
 * the map in a SOAP envelope, posts it, and passes the response to a lambda. That lambda uses
 * handleResponse to pull out the max:return text, then deserializes it and casts it to the
 * expected type. login must run first because it sets credential and maxAuth, which makeCall reads
 * whenever an auth flag is on.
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

import java.io.StringReader
import java.nio.charset.StandardCharsets

import okhttp3.Credentials
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.ByteString

import org.jdom.Document
import org.jdom.Element
import org.jdom.Namespace
import org.jdom.input.SAXBuilder
import org.jdom.output.Format
import org.jdom.output.XMLOutputter
import org.jdom.xpath.XPath

/**
 * The two flags work independently. useHttpAuth adds a Basic Authorization header and useMaxAuth
 * adds a MAXAUTH header, so a request can carry both, one or neither.
 */
class MeaWebSelfTestDriver(private val maximoUrl: String, private val useHttpAuth: Boolean, private val useMaxAuth: Boolean) : BaseSelfTestDriver() {
    private val client = newHttpClient()

    private val soapenvNameSpace = Namespace.getNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/")
    private val maximoNameSpace = Namespace.getNamespace("max", "http://www.ibm.com/maximo")
    /**
     * The "//" path matches a return element at any depth, and selectSingleNode takes the first
     * match. Both namespaces are registered so that the max and soapenv prefixes resolve.
     */
    private val returnXPath = XPath.newInstance("//max:return").apply {
        addNamespace(soapenvNameSpace)
        addNamespace(maximoNameSpace)
    }
    private val soapFaultXPath = XPath.newInstance("//soapenv:Fault").apply {
        addNamespace(soapenvNameSpace)
        addNamespace(maximoNameSpace)
    }

    private val soapMediaType = MediaType.get("text/xml")

    // External entities in server responses are not resolved.
    private val builder = SAXBuilder().apply {
        setFeature("http://xml.org/sax/features/external-general-entities", false)
        setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    }
    private val xmlOutput = XMLOutputter().apply {
        format = Format.getCompactFormat()
    }

    /**
     * These stay unset until login runs, so any call made earlier with an auth flag on throws an
     * uninitialized-property exception.
     */
    private lateinit var credential: String
    private lateinit var maxAuth: String

    override fun login(userName: String, password: String, extras: String): NotificationSession {
        val payload = mapOf(
                "userName" to userName,
                "password" to password,
                "deviceName" to "Informer Self Test",
                "deviceSerialNumber" to "0001",
                "deviceOS" to "Java",
                "compressionSupported" to "false",
                "extras" to extras)

        // Both credentials are set before makeCall, so the login request itself already carries
        // the enabled auth headers.
        this.credential = Credentials.basic(userName, password)
        // This is Base64 of "user:password" in ISO-8859-1 with no scheme prefix. For example,
        // "a:b" gives "YTpi", while credential holds "Basic YTpi".
        this.maxAuth = ByteString.encodeString("$userName:$password", StandardCharsets.ISO_8859_1).base64()

        // A return payload of another type fails the cast with a ClassCastException.
        return makeCall("notifylogin", payload) {
            handleResponse(it).let { it ->
                deserialize(it) as NotificationSession
            }
        }
    }

    override fun logout(session: NotificationSession) {
        // The return text is checked for HTTP errors and then discarded.
        makeCall("notifylogout", mapOf("sessionId" to session.sessionId)) {
            handleResponse(it)
        }
    }

    override fun getNotificationIds(session: NotificationSession, profile: String): NotificationIds {
        return makeCall("notifygetNotificationIds", mapOf("notificationName" to profile, "sessionId" to session.sessionId)) { httpResponse ->
            handleResponse(httpResponse).let { xmlResp ->
                deserialize(xmlResp) as NotificationIds
            }
        }
    }

    override fun getNotificationId(session: NotificationSession, notificationId: Long): NotificationId {
        return makeCall("notifygetNotification", mapOf("notificationId" to notificationId.toString(), "sessionId" to session.sessionId)) { httpResponse ->
            handleResponse(httpResponse).let { xmlResp ->
                deserialize(xmlResp) as NotificationId
            }
        }
    }

    override fun getCatalogBaseline(session: NotificationSession, profile: String, catalog: String, langCode: String, partitionName: String): CatalogObjects {
        // "sequence" is always sent as "-1", whatever the arguments.
        return makeCall("notifygetCatalogBaseline", mapOf("sessionId" to session.sessionId,
                "notificationName" to profile,
                "catalogName" to catalog,
                "langCode" to langCode,
                "partitionName" to partitionName,
                "sequence" to "-1")) { httpResponse ->
            handleResponse(httpResponse).let { xmlResp ->
                deserialize(xmlResp) as CatalogObjects
            }
        }
    }

    override fun getUserProfile(session: NotificationSession): UserProfile {
        return makeCall("notifygetUserProfile", mapOf("sessionId" to session.sessionId)) { httpResponse ->
            handleResponse(httpResponse).let { xmlResp ->
                deserialize(xmlResp) as UserProfile
            }
        }
    }

    override fun getAvailableResources(session: NotificationSession, profile: String): ProfileResourceList {
        return makeCall("notifygetAvailableResources", mapOf(
                "sessionId" to session.sessionId,
                "profile" to profile)) {
            handleResponse(it).let { xmlResp ->
                deserialize(xmlResp) as ProfileResourceList
            }
        }
    }

    override fun getResource(session: NotificationSession, profile: String, resource: String, langCode: String, version: Int): ProfileResource {
        // offset and length are fixed at 0 and 10 for every resource and version.
        return makeCall("notifygetResource", mapOf("sessionId" to session.sessionId,
                "profile" to profile,
                "resource" to resource,
                "langCode" to langCode,
                "version" to version.toString(),
                "offset" to "0",
                "length" to "10")) { httpResponse ->
            handleResponse(httpResponse).let { xmlResp ->
                deserialize(xmlResp) as ProfileResource
            }
        }
    }

    private fun handleResponse(response: Response): String {
        // The body is read only once, here. A missing body becomes an empty string, and that
        // string is still passed to the parser below.
        val responseTxt = response.body()?.string() ?: ""
        if (response.code() == 200) {
            val xml = builder.build(StringReader(responseTxt))
            // If there is no return element, the result is an empty string rather than an error.
            return (returnXPath.selectSingleNode(xml) as Element?)?.text ?: ""
        }

        if (response.code() == 500) {
            val xml = builder.build(StringReader(responseTxt))
            // faultstring is looked up with no namespace, so only an unqualified child matches.
            // Otherwise the message is empty.
            val msg = (soapFaultXPath.selectSingleNode(xml) as Element?)?.getChild("faultstring")?.text ?: ""
            throw IllegalStateException("Received an unexpected code: ${response.code()}: $msg.")
        }


        // Any other status, such as 401 or 404, fails with only the code and no body text.
        throw IllegalStateException("Unhandled response code: ${response.code()}")
    }

    /**
     * mapOf keeps insertion order, so the child elements follow the call site's order. For
     * example, logout sends max:notifylogout containing max:sessionId.
     */
    private fun <R> makeCall(name: String, data: Map<String, String>, handleResponse: (Response) -> R): R {
        val payload = Element(name, maximoNameSpace)
        for ((key, value) in data) {
            payload.addContent(Element(key, maximoNameSpace).apply { addContent(value) })
        }

        val body = Element("Body", soapenvNameSpace)
        body.addContent(payload)

        val header = Element("Header", soapenvNameSpace)

        val env = Element("Envelope", soapenvNameSpace)
        // The max prefix is declared once on the envelope, so the nested elements serialize with
        // that prefix and do not repeat xmlns.
        env.addNamespaceDeclaration(maximoNameSpace)
        // addContent returns the element, so this chain appends Header first and then Body, the
        // order a SOAP envelope expects.
        env.addContent(header).addContent(body)

        val doc = Document(env)
        val request = Request.Builder()
                .url(maximoUrl)
                .post(RequestBody.create(soapMediaType, xmlOutput.outputString(doc)))

        if (useHttpAuth) {
            request.addHeader("Authorization", credential)
        }
        if (useMaxAuth) {
            request.addHeader("MAXAUTH", maxAuth)
        }

        // execute blocks until the reply arrives. use closes the response after the handler
        // returns or throws, so the handler must read the body inside this block.
        client.newCall(request.build()).execute().use { response ->
            return handleResponse(response)
        }
    }
}
