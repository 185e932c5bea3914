/*
 * Decides whether a Maximo login may go ahead when the password field carries an OIDC bearer
 * token. authenticate drives the checks. It sends the token to the provider's userinfo endpoint
 * and rejects error bodies. It then compares a configured userinfo claim with a configured claim
 * in the token's own payload. Next it reads a unique identifier from either the access token or a
 * signature-verified ID token taken from the login extras, and matches it against the login ID.
 * Endpoints come from properties or from the provider's discovery document, and one lazily built
 * HTTP client and JSON parser in the companion serve every instance.
 */
package com.vallezo.maximo.notify.security

import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.util.codec.Base64
import com.vallezo.maximo.notify.xml.LoginExtras
import com.vallezo.maximo.util.debugLazy
import com.vallezo.maximo.util.infoLazy
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.ConnectionSpec
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import psdi.security.UserInfo
import psdi.util.logging.MXLogger
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.RSAPublicKeySpec

class OIDCAuthenticator : Authenticator3 {
    /**
     * Set at the start of each authenticate call; getClaimValue logs through it, so the helpers
     * can only run after authenticate has assigned it.
     */
    private lateinit var logger: MXLogger

    /**
     * Returns true only when the userinfo response has no error, both comparing claims are present
     * and equal, a unique identifier is configured and found, and it equals loginID. Each failed
     * check logs at info and returns false, while network, parsing and malformed-token failures
     * from the helpers propagate as exceptions.
     */
    override fun authenticate(userInfo: UserInfo, password: String?, extras: LoginExtras, logger: MXLogger): Boolean {
        this.logger = logger
        if (password.isNullOrBlank()) {
            logger.infoLazy { "No access token provided to ${OIDCAuthenticator::class.simpleName} for ${userInfo.loginID}" }
            return false
        }

        // The bearer token is sent as received; a missing body or non-JSON response throws out of
        // authenticate.
        val oidcUserInfo = fetchOIDCUserInfo(password)

        logger.debugLazy { "OIDC user info has been obtained as: $oidcUserInfo" }

        with(errorCheck(oidcUserInfo)) {
            if (errorExist) {
                logger.infoLazy {
                    "User info validation failed due to: $errorMessage"
                }

                return false
            }
        }

        // Defaults pair "sub" in userinfo with the nested "xms_st.sub" in the token, so userinfo
        // {"sub":"abc"} matches a payload {"xms_st":{"sub":"abc"}}.
        val uiComparingClaim = PropUtil.getProp(OIDC_USER_INFO_COMPARING_CLAIM)?.asString() ?: "sub"

        val uiComparingClaimValue = getClaimValue(oidcUserInfo, uiComparingClaim)

        if (uiComparingClaimValue.isNullOrBlank()) {
            logger.infoLazy { "$uiComparingClaim does not exist in OIDC user info or does not have a value." }
            return false
        }

        val providedAccessToken = password
        // Only the middle dot-separated segment is decoded; a token with no dot makes
        // getJWTPayload throw.
        val providedAccessTokenPayload = getJWTPayload(providedAccessToken)

        logger.debugLazy { "OIDC access token parsed as: $providedAccessTokenPayload" }

        val atComparingClaim =
            PropUtil.getProp(OIDC_ACCESS_TOKEN_COMPARING_CLAIM)?.asString() ?: "xms_st.sub"

        val atComparingClaimValue = getClaimValue(providedAccessTokenPayload, atComparingClaim)

        if (atComparingClaimValue.isNullOrBlank()) {
            logger.infoLazy { "$atComparingClaim does not exist in OIDC given access token or does not have a value." }
            return false
        }

        // When this property is unset, uniqueIdentifierValue stays null and the final check
        // returns false even if the comparing claims match.
        val uniqueIdentifier = PropUtil.getProp(OIDC_UNIQUE_IDENTIFIER)?.asString()
        var uniqueIdentifierValue: String? = null

        if (uniqueIdentifier != null) {
            // getTokenType only chooses which token supplies the identifier; with the "id" type
            // the access token is still the one used for the comparing claims above.
            if(getTokenType() == TokenType.ACCESS_TOKEN){
                uniqueIdentifierValue = getClaimValue(providedAccessTokenPayload, uniqueIdentifier)

                if (uniqueIdentifierValue.isNullOrBlank()) {
                    logger.infoLazy { "$uniqueIdentifier does not exist in OIDC given access token or does not have a value." }
                    return false
                }
            } else {
                val providedIdToken = extras.extra

                // The ID token is trusted only when one of the provider's keys signed it.
                if (!isSignedByProvider(providedIdToken)) {
                    logger.infoLazy { "OIDC given ID token is not signed by a key of the provider." }
                    return false
                }

                val providedIdTokenPayload = getJWTPayload(providedIdToken)

                logger.debugLazy { "OIDC ID token parsed as: $providedIdTokenPayload" }

                uniqueIdentifierValue = getClaimValue(providedIdTokenPayload, uniqueIdentifier)

                if (uniqueIdentifierValue.isNullOrBlank()) {
                    logger.infoLazy { "$uniqueIdentifier does not exist in OIDC given ID token or does not have a value." }
                    return false
                }
            }
        }

        // ignoreLoginCase defaults to false, so an identifier "JDoe" fails against loginID "jdoe"
        // unless that property is true.
        return if (uiComparingClaimValue == atComparingClaimValue) {
            val ignoreCase = PropUtil.getProp("informer.ignoreLoginCase")?.asBoolean() ?: false

            if(uniqueIdentifierValue.isNullOrBlank()){
                logger.infoLazy { "$OIDC_UNIQUE_IDENTIFIER is not configured; the token cannot be matched to the provided loginId." }
                false
            } else if(uniqueIdentifierValue.equals(userInfo.loginID, ignoreCase)){
                true
            } else {
                logger.infoLazy { "OIDC given token user unique identifier value is not match with provided loginId." }
                logger.debugLazy {
                    """
                            Given token unique identifier value is: `$uniqueIdentifierValue`,
                            LoginId is: `${userInfo.loginID}`
                        """.trimIndent()
                }

                false
            }
        } else {
            logger.infoLazy {
                "Azure user info `$uiComparingClaim` value is not match with provided access token `$atComparingClaim` value."
            }

            logger.debugLazy {
                """
                        User info `$uiComparingClaim` value is: `$uiComparingClaimValue`, 
                        Access token `$atComparingClaim` value is: `$atComparingClaimValue`
                    """.trimIndent()
            }

            false
        }
    }

    /**
     * response.use closes the response even when decoding throws; a body that is not a JSON object
     * fails in decodeFromString.
     */
    private fun fetchOIDCUserInfo(bearerToken: String): JsonObject {
        val request = Request.Builder()
            .url(getUserinfoUrl())
            .header("Authorization", "Bearer $bearerToken")
            .build()

        val response = httpClient.newCall(request).execute()

        return response.use {
            val content =
                response.body?.string() ?: throw IllegalStateException("No user info could was retrieved")

            json.decodeFromString(content)
        }
    }

    /**
     * A configured endpoint is used only if it parses as an HTTP URL; an unparsable value falls
     * back to the discovery document, whose error shape is checked before userinfo_endpoint is
     * read.
     */
    private fun getUserinfoUrl(): HttpUrl {
        PropUtil.getProp(OIDC_USER_INFO_ENDPOINT_URL)?.asString()?.let { endpointUrl ->
            endpointUrl.toHttpUrlOrNull()?.let {
                return it
            }
        }

        return fetchOpenIdConfiguration()
            .also { errorCheck(it).takeIf { it.errorExist }?.also { throw IllegalStateException(it.errorMessage) } }
            .let { it["userinfo_endpoint"]?.jsonPrimitive }
            ?.content
            ?.toHttpUrlOrNull()
            ?: throw IllegalStateException("No Userinfo URL found")
    }

    /**
     * A trailing slash is dropped before the well-known suffix is appended, so "base/" and "base"
     * give the same URL. The document is fetched again on every call, once for the userinfo URL
     * and again for each ID-token check.
     */
    private fun fetchOpenIdConfiguration(): JsonObject {
        val baseConfigUrl =
            PropUtil.getProp(OIDC_CONFIGURATION_ENDPOINT_URL)?.asString() ?: "https://login.microsoftonline.com/common/v2.0"
        val configUrl = baseConfigUrl.removeSuffix("/") + "/.well-known/openid-configuration"
        val request = Request.Builder()
            .url(configUrl.toHttpUrlOrNull() ?: throw IllegalStateException("OIDC configuration endpoint is not valid."))
            .build()
        val response = httpClient.newCall(request).execute()

        return response.use {
            json.decodeFromString(it.body?.string() ?: throw IllegalStateException("No open id config could was retrieved"))
        }
    }

    /**
     * Three shapes count as errors. An "error" object yields "code:message". A non-object "error"
     * yields the whole JSON. A top-level "errorCode" yields "errorCode:errorSummary". A missing
     * part prints as "null", so {"errorCode":"E1"} gives "E1:null".
     */
    private fun errorCheck(jsonObj: JsonObject): ErrorContent {
        if (jsonObj.containsKey("error")) {
            (jsonObj["error"] as? JsonObject)?.also { error ->
                return ErrorContent(
                    true,
                    "${error["code"]?.jsonPrimitive?.content}:${error["message"]?.jsonPrimitive?.content}"
                )
            } ?: return ErrorContent(
                true, jsonObj.toString()
            )
        }

        if (jsonObj.containsKey("errorCode")) {
            return ErrorContent(
                true,
                "${jsonObj["errorCode"]?.jsonPrimitive?.content}:${jsonObj["errorSummary"]?.jsonPrimitive?.content}"
            )
        }

        return ErrorContent(false, "")
    }

    /**
     * Index 1 is the payload segment; the decoded bytes are read as UTF-8 and must form a JSON
     * object.
     */
    private fun getJWTPayload(jwt: String): JsonObject {
        val body = jwt.split(".")[1]
        val payload = Base64.decodeBase64(body).decodeToString()
        return json.decodeFromString<JsonObject>(payload)
    }

    // An RS256 signature checked against the key of the token's kid in the provider's JWKS.
    private fun isSignedByProvider(jwt: String): Boolean {
        val parts = jwt.split(".")
        // A header, payload and signature are required; anything else is rejected before any
        // network call.
        if (parts.size != 3) return false
        val header = json.decodeFromString<JsonObject>(Base64.decodeBase64(parts[0]).decodeToString())
        // Any other alg value, or none at all, returns false before the JWKS is fetched.
        if (getClaimValue(header, "alg") != "RS256") return false

        // jwks_uri comes from a fresh discovery fetch; a missing or unparsable value throws
        // instead of returning false.
        val jwksUrl = fetchOpenIdConfiguration()["jwks_uri"]?.jsonPrimitive?.content?.toHttpUrlOrNull()
            ?: throw IllegalStateException("No JWKS URL found")
        val jwks = httpClient.newCall(Request.Builder().url(jwksUrl).build()).execute().use {
            json.decodeFromString<JsonObject>(it.body?.string() ?: throw IllegalStateException("No JWKS could be retrieved"))
        }
        // The key is chosen by equal kid values; no matching key returns false.
        val jwk = jwks["keys"]?.jsonArray?.map { it.jsonObject }
            ?.firstOrNull { getClaimValue(it, "kid") == getClaimValue(header, "kid") } ?: return false
        // n and e are unsigned big-endian bytes; the signum 1 keeps a leading high bit from making
        // the modulus negative.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(
            RSAPublicKeySpec(
                BigInteger(1, Base64.decodeBase64(getClaimValue(jwk, "n") ?: return false)),
                BigInteger(1, Base64.decodeBase64(getClaimValue(jwk, "e") ?: return false))
            )
        )

        return Signature.getInstance("SHA256withRSA").run {
            initVerify(publicKey)
            // The signing input is the first two segments exactly as received, joined by a dot,
            // not re-encoded from the parsed JSON.
            update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
            verify(Base64.decodeBase64(parts[2]))
        }
    }

    // Dotted keys such as "xms_st.sub" walk into nested objects.
    private fun getClaimValue(jwtPayload: JsonObject?, key: String): String? {
        // For "xms_st.sub" the keys are ["xms_st","sub"]: the first level must be an object, then
        // the call recurses with "sub".
        val keys = key.split(".")

        if (keys.size > 1) {
            val childPayload =
                (jwtPayload?.get(keys[0]))?.let {
                    if (it is JsonObject) {
                        it
                    } else {
                        // A non-object at an intermediate level becomes null, so the recursion
                        // ends with a null result instead of throwing.
                        logger.debugLazy { "Expecting a JsonObject but got ${it::class.simpleName}" }
                        null
                    }
                }

            // remove drops the first occurrence of keys[0], which is always index 0, so "a.b.a"
            // becomes "b.a".
            val childKey = keys.toMutableList().apply { remove(keys[0]) }.joinToString(".")
            return getClaimValue(childPayload, childKey)
        } else {
            // A leaf that is an object or array yields null; a primitive yields its content as
            // text, so 42 becomes "42".
            return jwtPayload?.get(key)?.let {
                if (it is JsonPrimitive) {
                    it.content
                } else {
                    logger.debugLazy { "Expecting a primitive value but got ${it::class.simpleName}." }
                    null
                }
            }
        }
    }

    private fun getTokenType(): TokenType {
        // Only "id", in any letter case, selects the ID token; an unset or other value means the
        // access token.
        val type = PropUtil.getProp(OIDC_TOKEN_TYPE)?.asString() ?: "access"

        return if (type.equals("id", true)) {
            TokenType.ID_TOKEN
        } else {
            TokenType.ACCESS_TOKEN
        }
    }

    /**
     * Returned by errorCheck; errorMessage is empty when errorExist is false.
     */
    private data class ErrorContent(
        val errorExist: Boolean,
        val errorMessage: String,
    )

    /**
     * Property names looked up through PropUtil; each missing property falls back to the default
     * written at its use.
     */
    companion object {
        const val OIDC_USER_INFO_COMPARING_CLAIM = "informer.authenticator.oidcuserinfocomparingid"
        const val OIDC_ACCESS_TOKEN_COMPARING_CLAIM = "informer.authenticator.oidcaccesstokencomparingid"
        const val OIDC_UNIQUE_IDENTIFIER = "informer.authenticator.oidcuniqueidentifier"
        const val OIDC_USER_INFO_ENDPOINT_URL = "informer.authenticator.oidcuserinfoendpoint"
        const val OIDC_CONFIGURATION_ENDPOINT_URL = "informer.authenticator.oidcconfigurationendpoint"
        const val OIDC_TOKEN_TYPE = "informer.authenticator.oidctokentype"
        
        private enum class TokenType {
            ACCESS_TOKEN,
            ID_TOKEN
        }

        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Built on first use and shared by all instances; both modern TLS and cleartext connection
         * specs are allowed, so plain HTTP endpoints also work.
         */
        private val httpClient: OkHttpClient by lazy {
            OkHttpClient.Builder().connectionSpecs(
                listOf(
                    ConnectionSpec.MODERN_TLS,
                    ConnectionSpec.CLEARTEXT
                )
            ).build()
        }
    }
}
