/*
 * Handles a device's login to the notification service and answers with a NotificationSession that
 * either carries a new session key or an error code and message. The constructor parses the
 * optional serialized extras into the requested profile names, the language and the SQLite flag,
 * and it rejects the request when no profile is named. Calling the instance runs a fixed sequence
 * of checks: admin mode, user identification, authentication, language, device wipe and block
 * flags, and per-profile access. Only then does it record device details, create a session and add
 * the profiles to the device. Identification and authentication are pluggable classes named by
 * system properties and loaded by reflection in the companion object.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.err.InformerException
import com.vallezo.maximo.notify.security.Authenticator
import com.vallezo.maximo.notify.security.Authenticator2
import com.vallezo.maximo.notify.security.Authenticator2Adapter
import com.vallezo.maximo.notify.security.Authenticator3
import com.vallezo.maximo.notify.security.AuthenticatorAdapter
import com.vallezo.maximo.notify.security.SessionInfo
import com.vallezo.maximo.notify.security.SessionManager
import com.vallezo.maximo.notify.security.UserIdentifier
import com.vallezo.maximo.notify.util.InformerObjectSerializer
import com.vallezo.maximo.notify.util.MaximoVersion
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.NotifyFault
import com.vallezo.maximo.notify.util.NotifyUtil
import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.util.asSequence
import com.vallezo.maximo.notify.util.getInformerMessage
import com.vallezo.maximo.notify.util.getMaxMessage
import com.vallezo.maximo.notify.util.getNewMboSet
import com.vallezo.maximo.notify.util.sqlFormat
import com.vallezo.maximo.notify.util.use
import com.vallezo.maximo.notify.xml.LoginExtras
import com.vallezo.maximo.notify.xml.NotificationSession

import java.io.StringReader
import java.rmi.RemoteException
import java.util.Date
import java.util.Locale

import psdi.mbo.SqlFormat
import psdi.security.UserInfo
import psdi.server.MXServer
import psdi.util.MXException
import psdi.util.logging.MXLogger

/**
 * Construction can already fail, with NotifyFault for unparseable extras or InformerException when
 * no usable profile name is given; userInfo is passed through to the user identifier rather than
 * used directly.
 */
class LoginRequest(private val loginId: String,
                   private val password: String,
                   private val deviceName: String,
                   private val deviceSerialNumber: String,
                   private val deviceOS: String,
                   private val compressionSupported: Boolean,
                   extras: String?,
                   private val userInfo: UserInfo) {
    /**
     * All log output, including failures inside the pluggable identifier and authenticator, goes
     * to the shared informer logger.
     */
    private val logger : MXLogger
    private val extras: LoginExtras
    /**
     * True only when the extras list "SQLITE" exactly among catalog types; it is stored in the
     * session.
     */
    private val supportsSqlite : Boolean
    /**
     * Already uppercased here, but still untrimmed; evaluate trims it before use.
     */
    private val userSpecifiedLangCode : String?
    private var profiles: List<String> // these are uppercase

    /**
     * Field order matters: the extras must be parsed before catalog types, language and profile
     * names can be read from them.
     */
    init {
        logger = NotifyConstants.INFORMER_LOGGER
        // A null extras string yields a default LoginExtras; any parse or cast failure is logged
        // with its cause and replaced by a NotifyFault that carries only a generic message.
        this.extras = extras?.trim()?.let { extras ->
            try {
                (InformerObjectSerializer.getInstance().deserialize(StringReader(extras)) as LoginExtras)
            }
            catch (e : Throwable) {
                logger.error("An error occurred while parsing the session extras.", e)
                throw NotifyFault("Malformed \"extras\" in login request")
            }
        } ?: LoginExtras()
        val catalogTypes = this.extras.catalogTypes
        // A null catalog type list counts as not supported.
        supportsSqlite = catalogTypes?.contains("SQLITE") ?: false
        userSpecifiedLangCode = this.extras.langCode?.uppercase(Locale.getDefault())
        // Names are trimmed, uppercased, and stripped of nulls, blanks and duplicates, keeping
        // first-seen order; for example [" ops", "OPS", null, "  ", "fin"] becomes ["OPS", "FIN"].
        // An empty result aborts construction.
        profiles = this.extras.notificationNames
                .asSequence()
                .filterNotNull()
                .map { it.trim().uppercase(Locale.getDefault()) }
                .filter { it.isNotEmpty() }
                .distinct()
                .toList()
                .takeIf{ it.isNotEmpty() }
                ?: throw InformerException("noProfileExtras")
    }

    /**
     * Every throwable is logged here; a NotifyFault passes through unchanged, and anything else
     * becomes a generic NotifyFault, so callers only ever see NotifyFault.
     */
    @Throws(MXException::class, RemoteException::class, NotifyFault::class)
    operator fun invoke() : NotificationSession = try {
        evaluate()
    }
    catch (e : Throwable){
        logger.error("An error occurred during 'login' call", e)
        when (e){
            is NotifyFault ->  throw e
            else -> throw NotifyFault("An error occurred during 'login' call")
        }
    }

    /**
     * Each check returns an error response at the first failure, and later steps rely on earlier
     * ones having passed; no session is created unless every check succeeds.
     */
    private fun evaluate(): NotificationSession {
        val server = MXServer.getMXServer()
        // Admin mode, whether on or only pending, is checked before any user lookup, so even valid
        // credentials get the admin-mode response.
        if(server.isAdminModeOn(false) || server.isAdminModePending()) return LoginResponses.adminMode()

        val user = identifyUser(loginId, userInfo, extras, logger)
        if(user == null) {
            val session = LoginResponses.authFailure()
            // The message is built inside runCatching so that a failure while formatting log text
            // cannot break the login itself.
            if (logger.isInfoEnabled) logger.info(runCatching { "User could not be identified for loginID '$loginId'" }.getOrDefault(
                "(Unable to form error msg)"
            ))
            return session
        }
        if (logger.isDebugEnabled) logger.debug(runCatching { "User ${user.userName} (${user.displayName}) was identified for '$loginId'" }.getOrDefault(
            "(Unable to form error msg)"
        ))

        if(!authenticate(user, password, extras, logger)) {
            val session = LoginResponses.authFailure()
            if (logger.isDebugEnabled) logger.debug(runCatching { "Login of user ${user.userName} (${user.displayName}) failed due to authentication failure." }.getOrDefault(
                "(Unable to form error msg)"
            ))
            return session
        }

        // The language is chosen in this order: the requested code if it is non-blank after
        // trimming, then the user's non-blank default language, then the server's base language.
        // For example, a requested " fr" was uppercased to " FR" and trims to "FR".
        val langCode = userSpecifiedLangCode?.trim()?.takeIf{ it.isNotEmpty() }
            ?: NotifyUtil.getLocalUserInfo(user.userName).getDefaultLang()?.takeIf{ it.isNotBlank() }
            ?: server.baseLang

        // The error message quotes the requested code, which is null when the rejected language
        // came from one of the fallbacks.
        if(!NotifyUtil.getLangCodes().contains(langCode)){
            val session = LoginResponses.postAuthError(
                ErrorCodes.INVALID_LANGCODE,
                getInformerMessage("invalidLanguage", arrayOf(userSpecifiedLangCode))
            )
            if (logger.isDebugEnabled) logger.debug(runCatching { "Login failed, reason: ${session.serverErrorMessage}" }.getOrDefault(
                "(Unable to form error msg)"
            ))
            return session
        }

        // Every device row with this serial number is inspected, whichever user it belongs to.
        // Within a row, WIPE is tested before BLOCKED, and the first flagged row ends the login.
        getNewMboSet("ISDEVICE", null, discardable = true).use {set ->
            set.setWhere("serialnum = :1".sqlFormat {
                setObject(1, "ISDEVICE", "SERIALNUM", deviceSerialNumber)
            })

            for(device in set.asSequence()){
                if(device.getBoolean("WIPE")){
                    val session = LoginResponses.postAuthError(
                        ErrorCodes.WIPE,
                        "Device is marked for data wipe.")
                    logger.info("Login failed despite authentication, reason: ${session.serverErrorMessage}")
                    return session
                }
                else if(device.getBoolean("BLOCKED")){
                    val session = LoginResponses.postAuthError(
                        ErrorCodes.BLOCKED,
                        "Device is blocked by the administrator.")
                    logger.info("Login failed despite authentication, reason: ${session.serverErrorMessage}")
                    return session
                }
            }
        }

        if (logger.isDebugEnabled) logger.debug(runCatching { "Initial authentication is valid for $deviceSerialNumber and user $loginId" }.getOrDefault(
            "(Unable to form error msg)"
        ))

        // One query serves every profile: parameter 2 (the user) is bound once, and parameter 1 is
        // rebound per profile. reset makes the set run the new where clause. Because map is
        // inline, the returns inside it leave evaluate itself, so the first profile without an
        // enabled user row, or with an inactive notification, fails the whole login.
        val userIds = getNewMboSet("ISNOTIFYUSER").use { set->
            val sqlf = SqlFormat("""
                    notifyid = (SELECT notifyid FROM isnotify WHERE notifynum = :1)
                    AND userid = :2
                    AND disabled = 0""".trimIndent()).apply{
                setObject(2, "ISNOTIFYUSER", "USERID", user.userName)
            }

            profiles.map{ profile ->
                sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", profile)
                set.setWhere(sqlf.format())
                set.reset()
                val notifyUser = set.moveFirst()
                    ?: run {
                        val session = LoginResponses.postAuthError(
                            ErrorCodes.USER_NOT_FOUND,
                            getInformerMessage("noProfileAccess", arrayOf(profile))
                        )
                        logger.info("Login failed despite authentication, reason: ${session.serverErrorMessage}")
                        return session
                    }
                // The check reads the ACTIVE flag of the related notification record, not of the
                // user row.
                if(!notifyUser.getBoolean("NOTIFY.ACTIVE")){
                    val session = LoginResponses.postAuthError(
                        ErrorCodes.INACTIVE,
                        getInformerMessage("requestedProfileInactive", arrayOf(profile))
                    )
                    logger.info("Login failed despite authentication, reason: ${session.serverErrorMessage}")
                    return session
                }
                notifyUser.uniqueIDValue
            }
        }
        // The unique IDs are joined in profile order, e.g. [12, 47] gives "12-47", and returned as
        // the userId of the success response.
        val profileIds = userIds.joinToString("-")

        // The result is true when no device matches this serial, name and user, when the match is
        // inactive, or when none of the requested profiles is in its list. For example, a stored
        // list holding OPS with a request for [OPS, FIN] gives false. A matched device also has
        // its name and OS updated and saved.
        var isFirstTimeForProfileAndDevice = getNewMboSet("ISDEVICE").use {set ->
            (set as DeviceSetRemote)
                .getDeviceForIdentifiers(deviceSerialNumber, deviceName, user.userName)
                ?.let{ device ->
                    val firstTime = device.takeIf{ it.getBoolean("ACTIVE") }
                        ?.let {
                            if (logger.isDebugEnabled) logger.debug(runCatching { "Existing device (ISDEVICE id=${device.uniqueIDValue}) was found and is active." }.getOrDefault("(Unable to form error msg)"))
                            profiles.none { (device as DeviceRemote).profileListContains(it) }
                        }
                        ?: true
                    device.setValue("NAME", deviceName, 2L)
                    device.setValue("OS", deviceOS, 2L)
                    set.save(2L)
                    firstTime
                }
                ?: run {
                    true
                }
        }

        // Profiles are stored with a delimiter at both ends, e.g. "|OPS|FIN|", and the language is
        // uppercased again because the fallback sources were not.
        with(SessionManager.getInstance()){
            val session = createSession(SessionInfo(
                user.userName,
                deviceName,
                deviceSerialNumber,
                deviceOS,
                compressionSupported,
                profiles.joinToString(separator = "|", prefix = "|", postfix = "|"),
                langCode.uppercase(Locale.getDefault()),
                user.loginID,
                supportsSqlite
            ))

            // This runs after the first-time flag was computed, so the flag reflects the device
            // before this login. If no valid session or device is found, the profiles are silently
            // not added.
            getNewMboSet("ISDEVICE").use {set ->
                val notifySession = SessionManager.getValidNotifySession(session.sessionKey, user)
                notifySession?.getDevice(set)?.also{ device ->
                    for(notifyName in profiles)
                        (device as DeviceRemote).profileListAdd(notifyName)
                    set.save()
                }
            }

            return LoginResponses.successful(isFirstTimeForProfileAndDevice, session.sessionKey, session.expiration, profileIds)
        }
    }

    /**
     * These factories are the only way evaluate builds responses, so the error code and message
     * pairs stay consistent.
     */
    object LoginResponses{
        fun adminMode(): NotificationSession = createSessionResponse(
            errorCode = ErrorCodes.ADMIN_MODE,
            serverErrorMessage = getMaxMessage("system", "AdminOnThis")
        )

        fun authFailure(): NotificationSession = createSessionResponse(
            errorCode = ErrorCodes.LOGIN_FAILED,
            serverErrorMessage = getMaxMessage("system", "NoLogin")
        )

        fun postAuthError(errorCode: ErrorCodes, serverErrorMessage: String): NotificationSession = createSessionResponse(
            errorCode = errorCode,
            serverErrorMessage = serverErrorMessage
        )

        fun successful(firstLoginToProfile : Boolean, sessionKey: String, expiration: Date, userId: String) : NotificationSession = createSessionResponse(
            sessionId = sessionKey,
            expiration = expiration,
            firstLoginToProfile = firstLoginToProfile,
            userId = userId
        )

        /**
         * Authenticated is derived only from a non-null session ID, so only successful() yields an
         * authenticated response; the error code is sent as the enum constant's name.
         */
        private fun createSessionResponse(sessionId: String? = null,
                                          expiration: Date? = null,
                                          firstLoginToProfile: Boolean = false,
                                          userId: String? = null,
                                          errorCode: ErrorCodes? = null,
                                          serverErrorMessage: String? = null): NotificationSession {
            val nSession = NotificationSession()
            nSession.setSessionId(sessionId)
            nSession.setAuthenticated(sessionId != null)
            nSession.setUserId(userId)
            nSession.setFirstLogin(firstLoginToProfile)
            nSession.setExpires(expiration)
            nSession.setServerErrorMessage(serverErrorMessage)
            nSession.setErrorCode(errorCode?.toString())
            return nSession
        }
    }

    /**
     * The constant names themselves are the strings sent to the client, so renaming one changes
     * the response.
     */
    @Suppress("unused")
    enum class ErrorCodes
    {
        ADMIN_MODE,
        LOGIN_FAILED,
        BLOCKED,
        WIPE,
        INVALID_LANGCODE,
        USER_NOT_FOUND,
        INACTIVE
    }

    /**
     * When the properties are unset, these fully qualified defaults are used; the classes are
     * resolved by name at runtime.
     */
    companion object {
        const val DEFAULT_AUTHENTICATOR = "com.vallezo.maximo.notify.security.MaximoAuthenticator"
        const val NO_CHECK_AUTHENTICATOR = "com.vallezo.maximo.notify.security.NoCheckAuthenticator"
        const val PROP_AUTHENTICATOR = "informer.authenticator"

        const val DEFAULT_USER_IDENTIFIER = "com.vallezo.maximo.notify.security.DefaultUserIdentifier"
        const val PROP_USER_IDENTIFIER = "informer.userIdentifier"

        /**
         * The configured class must have a public no-argument constructor and implement
         * UserIdentifier, and a new instance is made per call. A null result means the user was
         * not identified. Any load, construction or identify failure is logged and turned into a
         * generic NotifyFault.
         */
        fun identifyUser(loginId: String, userInfo: UserInfo, extras: LoginExtras, logger: MXLogger) : UserInfo? {
            val className = PropUtil.getProp(PROP_USER_IDENTIFIER)?.asString() ?: DEFAULT_USER_IDENTIFIER
            try{
                @Suppress("UNCHECKED_CAST")
                return (Class.forName(className) as Class<UserIdentifier>)
                    .getConstructor()
                    .newInstance()
                    .identify(loginId, userInfo, extras, logger)
            }
            catch(e: Throwable){
                if (logger.isErrorEnabled) logger.error(runCatching { "UserIdentifier $className encountered an error" }.getOrDefault("(Unable to form error msg)"), e)
                throw NotifyFault("User identification could not be completed. Please contact the system administrator.")
            }
        }

        fun authenticate(userInfo: UserInfo, password: String, extras: LoginExtras, logger: MXLogger) : Boolean{
            var className = PropUtil.getProp(PROP_AUTHENTICATOR)?.asString() ?: DEFAULT_AUTHENTICATOR

            if (MaximoVersion.systemVersion.majorVersion >= 8 && className == DEFAULT_AUTHENTICATOR)
            {
                // On Maximo 8 and later the default authenticator is replaced by the no-check authenticator
                className = NO_CHECK_AUTHENTICATOR
            }

            // Older Authenticator and Authenticator2 implementations are wrapped in adapters
            // exposing Authenticator3; a class implementing both is treated as Authenticator. Any
            // other class is cast directly, so a non-authenticator class fails here as a
            // NotifyFault.
            val auth: Authenticator3 = try{
                val instance = (Class.forName(className))
                        .getConstructor()
                        .newInstance()

                when(instance) {
                    is Authenticator -> AuthenticatorAdapter(instance)
                    is Authenticator2 -> Authenticator2Adapter(instance)
                    else -> instance as Authenticator3
                }
            } catch(e : Throwable){
                if (logger.isErrorEnabled) logger.error(runCatching { "Failed to create Authenticator $className" }.getOrDefault("(Unable to form error msg)"), e)
                throw NotifyFault("Authentication could not be completed. Please contact the system administrator.")
            }

            // A false result means rejected credentials and leads to the auth-failure response,
            // while an exception thrown by the authenticator becomes a NotifyFault instead.
            try{
                return auth.authenticate(userInfo, password, extras, logger)
            } catch(e : Throwable){
                if (logger.isErrorEnabled) logger.error(runCatching { "Authenticator $className encountered an error" }.getOrDefault("(Unable to form error msg)"), e)
                throw NotifyFault("Authentication could not be completed. Please contact the system administrator.")
            }
        }
    }
}
