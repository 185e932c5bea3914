/*
 * Runs a fixed sequence of calls against a SelfTestDriver and records each outcome as a localized
 * message in an in-memory buffer, which execute returns as text. Login comes first, and the
 * remaining steps only run when the returned session is authenticated. Every driver call is
 * wrapped in runCatching, so one failing endpoint adds a failure message and the remaining steps
 * still run. Catalog checks also read the Maximo database to find which catalogs and partitions to
 * request.
 */
package com.vallezo.maximo.notify.selftest

import com.vallezo.maximo.notify.util.asSequence
import com.vallezo.maximo.notify.util.collectStringSet
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.notify.util.getNewMboSet
import com.vallezo.maximo.notify.util.use
import com.vallezo.maximo.notify.xml.NotificationSession

import java.io.PrintWriter
import java.io.StringWriter

import psdi.mbo.MboRemote
import psdi.mbo.SqlFormat
import psdi.server.MXServer

/**
 * Provides the basic actions needed to test the public API.
 *
 * [driver] can be used to control some actions.
 *
 * Usage: create an instance with a [SelfTestDriver], then call [execute].
 *        It returns the collected results as text.
 */
class BasicSelfTest(private val driver: SelfTestDriver) {

    /**
     * The buffer is never cleared, so calling execute twice on one instance returns the text of
     * both runs.
     */
    private val writer = StringWriter()
    private val out = PrintWriter(writer)

    /**
     * Executes nearly all actions in this class, one public endpoint at a time.
     */
    fun execute(profile: String, userName: String, password: String, langCode: String): String {

        // Exceptions thrown by driver.login become a Failure here and are reported through
        // selftest.loginFailure with the exception message.
        val loginResult = runCatching { driver.login(userName, password, loginExtras(profile, langCode)) }
        loginResult.onSuccess { session ->
            if (session.isAuthenticated()) {
                appendMessage("informer", "selftest.loginSuccess")

                testGetUserProfile(session)
                testNotificationRetrieval(session, profile)
                testCatalogRetrieval(session, profile, langCode)
                testResources(session, profile)

                // Logout is attempted only for an authenticated session. An unauthenticated or
                // failed login is never logged out.
                logout(session)
            } else {
                appendMessage("informer", "selftest.loginNotAuthenticated", userName)
            }
        }
        loginResult.onFailure { throwable ->
            appendMessage("informer", "selftest.loginFailure", throwable.message)
        }

        return writer.toString()
    }

    /**
     * Appends a message from a message group and key to the output.
     *
     * @throws IllegalStateException if msg group and key do not exist
     */
    private fun appendMessage(msgGroup: String, msgKey: String, vararg params: Any?) {
        // Any IllegalStateException from getMessage is not caught, so a missing message key aborts
        // the whole run, even inside a runCatching success branch.
        out.println(getMessage(msgGroup, msgKey, *params))
    }

    private fun getMessage(msgGroup: String, msgKey: String, vararg params: Any?): String {
        // Looks up the message in the server's message cache by group and key. A null result means
        // the message is not defined.
        val msg = MXServer.getMXServer().maxMessageCache
                .getTaggedMessage(msgGroup, msgKey)
                ?: throw IllegalStateException(
                        "MsgGroup: $msgGroup, MsgKey: $msgKey does not exist.")

        // With no parameters the raw message text is used, and otherwise the parameters are
        // substituted into the message.
        return if (params.isEmpty()) msg.message else msg.getMessage(params)
    }

    /**
     * Builds the extras XML passed at login, carrying the profile as the notification element and
     * the language code. trimIndent strips the shared leading whitespace.
     */
    private fun loginExtras(profile: String, langCode: String) = """
            <extras xmlns="http://www.vallezo.com/maximo/notify">
                <notification>$profile</notification>
                <langCode>$langCode</langCode>
            </extras>
        """.trimIndent()

    // An empty partition name stands for a catalog without partitions.
    private fun getCatalogPartitions(catalogMbo: MboRemote) =
            DbConnectionManager.getInstance().maximoConnection.useConn { conn ->
                conn.collectStringSet(
                        SqlFormat(catalogMbo, """
                    SELECT DISTINCT partitionname FROM iscatalogdata
                    WHERE catalogid = :catalogid AND revision = :revision
                    AND partitionname IS NOT NULL
                """.trimIndent()).format()
                )
            }.let { if (it.isEmpty()) setOf("") else it }

    private fun testGetUserProfile(session: NotificationSession) {
        val userProfileResult = runCatching { driver.getUserProfile(session) }
        userProfileResult.onSuccess { _ ->
            appendMessage("informer", "selftest.userProfileSuccess")
        }
        userProfileResult.onFailure { throwable ->
            appendMessage("informer", "selftest.userProfileFailure", throwable.message)
        }
    }

    private fun testNotificationRetrieval(session: NotificationSession, profile: String) {
        // The check succeeds with an empty message when ids is null or empty. Otherwise it reports
        // the count and fetches only the first id as a sample.
        val notificationIdsResult = runCatching { driver.getNotificationIds(session, profile) }
        notificationIdsResult.onSuccess { notificationIds ->
            if (notificationIds.ids.isNullOrEmpty()) {
                appendMessage("informer", "selftest.notificationIdsEmpty")
            } else {
                appendMessage("informer", "selftest.notificationIdsSuccess", notificationIds.ids.size)

                val notificationIdResult = runCatching {
                    // Inside the else branch isNullOrEmpty has smart-cast ids to non-null, so
                    // indexing element 0 is valid.
                    driver.getNotificationId(session, notificationIds.ids[0].id)
                }
                notificationIdResult.onSuccess {
                    appendMessage("informer", "selftest.notificationIdSuccess")
                }
                notificationIdResult.onFailure { throwable ->
                    appendMessage("informer", "selftest.notificationIdFailure", throwable.message)
                }
            }
        }
        notificationIdsResult.onFailure { throwable ->
            appendMessage("informer", "selftest.notificationIdsFailure", throwable.message)
        }
    }

    private fun testCatalogRetrieval(session: NotificationSession, profile: String, langCode: String) {
        // Selects the catalogs of the notification whose notifynum equals the profile, leaving out
        // the ISPROPERTIES catalog.
        val sf = SqlFormat("""notifyid IN (SELECT notifyid FROM isnotify WHERE notifynum = :1 ) 
and catalog <> 'ISPROPERTIES'""")
        // Binds placeholder 1 using the ISNOTIFY.NOTIFYNUM attribute, so the value is formatted
        // according to that attribute's type.
        sf.setObject(1, "ISNOTIFY", "NOTIFYNUM", profile)
        getNewMboSet("ISCATALOG", sf.format()).use { catalogMbos ->
        catalogMbos.asSequence().forEach { catalogMbo ->
            val catalog = catalogMbo.getString("CATALOG")
            // Makes one baseline request per partition. For example, a catalog with partitions A
            // and B gets two calls, and a catalog with no partitions gets a single call with "".
            getCatalogPartitions(catalogMbo).forEach { partitionName ->
                val catalogResult = runCatching { driver.getCatalogBaseline(session, profile, catalog, langCode, partitionName) }
                catalogResult.onSuccess { catalogObjects ->
                    if (catalogObjects.objects.isEmpty()) {
                        // The empty partition name marks a catalog without partitions and selects
                        // the NoPart message keys.
                        if (partitionName == "") {
                            appendMessage("informer", "selftest.catalogBaselineEmptyNoPart", catalog)
                        } else {
                            appendMessage("informer", "selftest.catalogBaselineEmpty", catalog, partitionName)
                        }
                    } else {
                        if (partitionName == "") {
                            appendMessage("informer", "selftest.catalogBaselineSuccessNoPart", catalog, partitionName)
                        } else {
                            appendMessage("informer", "selftest.catalogBaselineSuccess", catalog, partitionName)
                        }
                    }
                }
                catalogResult.onFailure { throwable ->
                    if (partitionName == "") {
                        appendMessage("informer", "selftest.catalogBaselineFailureNoPart", catalog, partitionName, throwable.message)
                    } else {
                        appendMessage("informer", "selftest.catalogBaselineFailure", catalog, partitionName, throwable.message)
                    }
                }
            }
        }
        }
    }

    private fun testResources(session: NotificationSession, profile: String) {
        // After the count message, each listed resource is fetched by its name, language code and
        // version. Every resource gets its own success or failure line.
        val resourcesResult = runCatching { driver.getAvailableResources(session, profile) }
        resourcesResult.onSuccess { resources ->
            appendMessage("informer", "selftest.resourcesSuccess", resources.values.size)
            resources.values.forEach { resource ->
                val resourceResult = runCatching {
                    driver.getResource(session, profile,
                            resource.name, resource.langCode, resource.version)
                }
                resourceResult.onSuccess {
                    appendMessage("informer", "selftest.resourceSuccess",
                            resource.name, resource.version, resource.langCode)
                }
                resourceResult.onFailure { throwable ->
                    appendMessage("informer", "selftest.resourceFailure",
                            resource.name, resource.version, resource.langCode, throwable.message)
                }
            }
        }
        resourcesResult.onFailure { throwable ->
            appendMessage("informer", "selftest.resourcesFailure", throwable.message)
        }
    }

    private fun logout(session: NotificationSession) {
        // A logout failure is only reported and does not change the text already collected.
        val logoutResult = runCatching { driver.logout(session) }
        logoutResult.onSuccess { _ -> appendMessage("informer", "selftest.logoutSuccess") }
        logoutResult.onFailure { throwable -> appendMessage("informer", "selftest.logoutFailure", throwable.message) }
    }
}
