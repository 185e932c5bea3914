/*
 * Tests a member's mobile client against the notification web services, with each call going
 * through MobileFixture as JSON to the running host. Setup builds one active profile on assets
 * with an editable main object and one asset carrying an active and an inactive notification for
 * MAXADMIN. It then resets the host's caches and opens a session that most tests share. Tests that
 * end, compress or compare sessions log in again for a key of their own. Tests that switch on host
 * settings through system properties clear them in a finally block. The OIDC test runs a local
 * identity provider and builds its tokens with jwt and base64Url.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.MobileFixture.await;
import static com.vallezo.maximo.notify.MobileFixture.call;
import static com.vallezo.maximo.notify.MobileFixture.callAs;
import static com.vallezo.maximo.notify.MobileFixture.device;
import static com.vallezo.maximo.notify.MobileFixture.exec;
import static com.vallezo.maximo.notify.MobileFixture.login;
import static com.vallezo.maximo.notify.MobileFixture.profile;
import static com.vallezo.maximo.notify.MobileFixture.value;
import static com.vallezo.maximo.notify.StartedHost.openProfile;
import static com.vallezo.maximo.notify.StartedHost.ui;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.vallezo.maximo.notify.security.OIDCAuthenticator;
import com.vallezo.maximo.notify.xml.NotifyXMLUtils;

/** A member's mobile client: its session, profile, notifications, device and push, over the web services. */
class MobileClientTest {
    /**
     * Profile name; the fixture gives its device the serial P plus "-DEV".
     */
    private static final String P = "MOBCLIENT";
    /**
     * NOTIFYID of the profile, bound into the rows the tests add to it.
     */
    private static long notifyId;
    /**
     * Key of the setup session, shared by every test that does not log in again.
     */
    private static String session;
    /**
     * Id of the active notification, kept as text because it is compared inside reply text.
     */
    private static String notification;

    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
        notifyId = profile(P);
        // the profile's main object and its attributes, and the member's notifications on an asset, one of them no longer active
        exec("insert into isnotifyobject (notifyobjectid, notifyid, objectname, ismain) values (nextval('maxseq'), ?, 'ASSET', 1)", notifyId);
        // A cross join with a two-row values list gives one editable attribute row per name,
        // ASSETNUM and DESCRIPTION, on the profile's ASSET object.
        exec("insert into isnotifyattribute (notifyattributeid, notifyobjectid, objectname, attributename, canedit)"
                + " select nextval('maxseq'), notifyobjectid, 'ASSET', a, 1 from isnotifyobject, (values ('ASSETNUM'), ('DESCRIPTION')) v(a) where notifyid = ?", notifyId);
        exec("insert into asset (assetuid, assetnum, description) values (nextval('maxseq'), 'MOB-1', 'Pump')");
        // The values list yields two rows. With a = 0 the notification is inactive at sequence 5;
        // with a = 1 it is active at sequence 6.
        exec("insert into isusernotification (usernotificationid, userid, notifyid, objectname, recordid, active, sequence, lastupdate)"
                + " select nextval('maxseq'), 'MAXADMIN', ?, 'ASSET', assetuid, a, 5 + a, now() from asset, (values (0), (1)) v(a) where assetnum = 'MOB-1'", notifyId);
        // Only the active notification is kept; the tests expect the inactive one to stay hidden.
        notification = value("select usernotificationid from isusernotification where notifyid = ? and active = 1", notifyId);
        // the admin resets the caches in the NOTIFY app, so the new profile's objects are known
        openProfile("NOTIFY", P);
        ui("action=event&event=resetcache&show=resetcache");
        // The reset is confirmed in its dialog and must succeed before the shared session is
        // opened.
        assertTrue(ui("action=event&control=resetcache&event=dialogreset").startsWith("200 rc: 1"));
        session = login(P);
    }

    @Test
    void memberLogsOutAndTheSessionEnds() throws Exception {
        // A separate key is used so that ending it leaves the shared session usable by the other
        // tests.
        String key = login(P);
        assertNotNull(value("select sessionid from issession where sessionkey = ?", key));
        call("notify", "logout", "sessionKey", key);
        assertNull(value("select sessionid from issession where sessionkey = ?", key));
        // The prefix the host puts before the error text is stripped, so the exact informer code
        // can be compared.
        assertEquals("Error: [informer:invalidSession]", call("notify", "getNotificationIds", "profile", P, "sessionKey", key).replace("{vm : MXServer} ", ""));
    }

    @Test
    void clientReadsUserProfileWithOptionsAndCustomProperties() throws Exception {
        // CANSCAN reaches the member only through group CREW, which holds both the member's
        // membership and the option link. The option showing up in the reply therefore proves both
        // joins were followed.
        exec("insert into isnotifyoption (notifyoptionid, notifyid, optionname) values (nextval('maxseq'), ?, 'CANSCAN')", notifyId);
        exec("insert into isnotifygroup (notifygroupid, notifyid, groupname) values (nextval('maxseq'), ?, 'CREW')", notifyId);
        exec("insert into isnotifygroupuser (notifygroupuserid, notifygroupid, notifyuserid) select nextval('maxseq'), notifygroupid, notifyuserid"
                + " from isnotifygroup join isnotifyuser using (notifyid) where notifyid = ?", notifyId);
        exec("insert into isnotifygroupoption (notifygroupoptionid, notifygroupid, notifyoptionid) select nextval('maxseq'), notifygroupid, notifyoptionid"
                + " from isnotifygroup join isnotifyoption using (notifyid) where notifyid = ?", notifyId);
        // Only the name LOGINID is seeded; the reply must carry maxadmin, the login id of
        // MAXADMIN, as its value.
        exec("insert into isnotifycustomprop (notifycustompropid, notifyid, name) values (nextval('maxseq'), ?, 'LOGINID')", notifyId);
        String profile = call("notify", "getUserProfile", "sessionKey", session);
        // Options are reported together with the profile they belong to.
        assertTrue(profile.contains("<group>MAXADMIN</group>") && profile.contains("<option profile=\"MOBCLIENT\">CANSCAN</option>")
                && profile.contains("propname>LOGINID<") && profile.contains("propvalue>maxadmin<"), profile);
    }

    @Test
    void clientListsProfilesAndTheirMetadata() throws Exception {
        assertTrue(call("notify", "getNotificationDefinitions", "sessionKey", session).contains("<notificationname>MOBCLIENT</notificationname>"));
        String meta = call("notify", "getNotificationMetaData", "sessionKey", session, "profile", P);
        // Length 25 and type UPPER are not seeded, so they come from the host's definition of
        // ASSETNUM. canedit true reflects the flag set in setup.
        assertTrue(meta.matches("(?s).*<object name=\"ASSET\">\\s*<attribute>\\s*<name>ASSETNUM</name>\\s*<length>25</length>\\s*<type>UPPER</type>.*<canedit>true</canedit>.*"), meta);
    }

    @Test
    void clientListsItsActiveNotificationIds() throws Exception {
        String ids = call("notify", "getNotificationIds", "profile", P, "sessionKey", session);
        // Splitting on the opening tag gives exactly two parts only if the tag occurs once, so the
        // inactive notification must be absent.
        assertTrue(ids.contains("<notificationid>" + notification + "</notificationid>") && ids.split("<notificationid>").length == 2, ids);
    }

    @Test
    void clientDownloadsNotificationAndRetrievalIsTracked() throws Exception {
        // Statistics and retrieval tracking are switched on for this single call and cleared
        // afterwards, so other tests run without them.
        System.setProperty("informer.stats", "1");
        System.setProperty("informer.stats.retrieval", "1");
        try {
            String content = call("notify", "getNotification", "notificationId", Long.parseLong(notification), "sessionKey", session);
            // an attribute the profile lets the member edit is not flagged read-only
            assertTrue(content.contains("<attribute name=\"description\">Pump</attribute>"), content);
        } finally {
            System.clearProperty("informer.stats");
            System.clearProperty("informer.stats.retrieval");
        }
        // Tracking must record the device that fetched the notification, which is the session's
        // P-DEV.
        assertEquals(String.valueOf(device(P)), value("select deviceid from isretrievaltracking where usernotificationid = ?", Long.parseLong(notification)));
    }

    @Test
    void clientLearnsWhichFailedCommandsWereResubmitted() throws Exception {
        // Two commands of the profile are seeded: MOB-DONE with inexecution 0 and MOB-FAILED with
        // 2.
        exec("insert into iscommandhistory (commandhistoryid, guid, inexecution, notifyid) values (nextval('maxseq'), 'MOB-DONE', 0, ?), (nextval('maxseq'), 'MOB-FAILED', 2, ?)", notifyId, notifyId);
        String errors = "<commanderrors xmlns=\"http://www.vallezo.com/maximo/notify\"><commanderror profile=\"MOBCLIENT\">MOB-DONE</commanderror>"
                + "<commanderror profile=\"MOBCLIENT\">MOB-FAILED</commanderror></commanderrors>";
        String resubmitted = call("notify", "getResubmittedErrors", "sessionKey", session, "errorsXml", errors);
        // The client reports both as errors, but only MOB-DONE may come back as resubmitted.
        assertTrue(resubmitted.contains("profile=\"MOBCLIENT\">MOB-DONE<") && !resubmitted.contains("MOB-FAILED"), resubmitted);
    }

    @Test
    void clientFindsNewerAppBuild() throws Exception {
        // Build 3 is active and build 4 is not, so the newer but inactive build must not be
        // offered.
        exec("insert into isappdeploy (appdeployid, notifyid, name, type, version, versionname, active)"
                + " values (nextval('maxseq'), ?, 'Mobile', 'ANDROID', 3, '1.3', 1), (nextval('maxseq'), ?, 'Mobile', 'ANDROID', 4, '1.4', 0)", notifyId, notifyId);
        String version = call("notify", "getApplicationVersion", "sessionKey", session, "profile", P, "platformType", "ANDROID");
        // The download URL is built from the host base and the profile name in lower case.
        assertTrue(version.contains("<url>" + StartedHost.base + "/maximo/informer/apps/mobclient</url>") && version.contains("<versionname>1.3</versionname>"), version);
    }

    @Test
    void clientRegistersForPushGetsTestPushAndUnregisters() throws Exception {
        exec("insert into ispushreg (pushregid, notifyid, appname, type) values (nextval('maxseq'), ?, 'MOBCLIENTAPP', 'ANDROID')", notifyId);
        // An empty device id stands for the session's own device; a successful registration
        // returns empty text.
        assertEquals("", call("notify", "registerDeviceForPush", "sessionKey", session, "deviceId", "", "appName", "MOBCLIENTAPP", "token", "TOKEN-MOB"));
        assertEquals(String.valueOf(device(P)), value("select deviceuid from ispushdevice where token = 'TOKEN-MOB'"));
        assertEquals("", call("notify", "sendTestPushMessage", "sessionKey", session, "profile", P));
        // The relay receives the push asynchronously. Polling stops once it has seen the token, or
        // after 80 tries of 250 ms, which is 20 seconds.
        for (int i = 0; i < 80 && !StartedHost.http("GET", "/pushrelay/received", null).contains("\"devices\":[\"TOKEN-MOB\"]"); i++) Thread.sleep(250);
        // The relay's record must name the app, the test message type and this token as the only
        // device.
        assertTrue(StartedHost.http("GET", "/pushrelay/received", null).matches("(?s).*\"appName\":\"MOBCLIENTAPP\".*\"TYPE_TEST\".*\"devices\":\\[\"TOKEN-MOB\"].*"));
        call("notify", "unregisterDevice", "sessionKey", session, "deviceToken", "TOKEN-MOB", "appName", "MOBCLIENTAPP");
        // Unregistering removes the push row entirely rather than marking it.
        assertNull(value("select pushdeviceid from ispushdevice where token = 'TOKEN-MOB'"));
    }

    @Test
    void clientConfirmsPushReceipt() throws Exception {
        // The tracking row stands for a sent push. Its id is read as the largest, since maxseq
        // only grows.
        exec("insert into istracking (trackingid, type) values (nextval('maxseq'), 'TEST')");
        String id = value("select max(trackingid) from istracking");
        System.setProperty("informer.stats", "1");
        System.setProperty("informer.stats.push", "1");
        try {
            // The receipt XML carries the tracking id and the time the device received the push,
            // including its zone offset.
            call("notify", "confirmPushReceipt", "sessionKey", session, "confirmPushReceiptXml", "<receipts xmlns=\"http://www.vallezo.com/maximo/notify\">"
                    + "<receipt><trackingId>" + id + "</trackingId><receiptdate>2026-03-01T10:00:00+0000</receiptdate></receipt></receipts>");
        } finally {
            System.clearProperty("informer.stats");
            System.clearProperty("informer.stats.push");
        }
        // The stored time is read back as a UTC date so the database's zone cannot move it to
        // another day. It is joined with the id of the device that confirmed it.
        assertEquals(device(P) + " 2026-03-01", value("select deviceid || ' ' || date(pushreceived at time zone 'UTC') from istracking where trackingid = ?", Long.parseLong(id)));
    }

    @Test
    void clientReplacesItsDeviceAttributes() throws Exception {
        // The second set replaces the first as a whole, so SIZE, which is absent from it, must
        // disappear along with the old COLOR.
        for (String attrs : new String[]{"<attribute name=\"COLOR\">blue</attribute><attribute name=\"SIZE\">7</attribute>", "<attribute name=\"COLOR\">red</attribute>"}) {
            call("notify", "setDeviceAttributes", "sessionKey", session, "deviceAttributesXML",
                    "<deviceattributes xmlns=\"http://www.vallezo.com/maximo/notify\" profile=\"MOBCLIENT\"><attributes>" + attrs + "</attributes></deviceattributes>");
        }
        // string_agg over all of the device's rows gives a single pair only if nothing from the
        // first set was kept.
        assertEquals("COLOR=red", value("select string_agg(attribute || '=' || value, ',') from isdeviceattribute where deviceid = ?", device(P)));
    }

    @Test
    void clientReadsItsLogLevel() throws Exception {
        // DEBUG is the log level the fixture stores on the device row.
        assertEquals("DEBUG", call("notify", "getLogLevel", "sessionKey", session));
    }

    @Test
    void clientListsPendingServerRequests() throws Exception {
        // A pending screenshot request for the session's device must be listed in the reply.
        exec("insert into isdevicelog (devicelogid, deviceid, type, status, requestlogdate) values (nextval('maxseq'), ?, 'SCREENSHOT', 'PENDING', now())", device(P));
        assertTrue(call("notify", "getServerRequests", "sessionKey", session).contains("<serverrequest type=\"SCREENSHOT\">"));
    }

    @Test
    void repliesOverTheThresholdAreCompressedForClientsThatSupportIt() throws Exception {
        // compressionSupported is true here. The session id is cut out of the login reply with the
        // same regex the fixture uses.
        String key = call("notify", "login", "userId", "maxadmin", "password", "maxadmin", "deviceName", "Phone", "deviceSerialNumber", P + "-DEV",
                "osVersion", "Android", "compressionSupported", true, "applicationId", StartedHost.extras(P)).replaceAll("(?s).*<sessionid>(.*)</sessionid>.*", "$1");
        // The threshold is set to 100, low enough that a definitions reply must exceed it.
        System.setProperty("informer.compression.threshold", "100");
        try {
            String reply = call("notify", "getNotificationDefinitions", "sessionKey", key);
            assertTrue(reply.startsWith("<compressed>"), reply);
            // 12 and 13 are the lengths of the opening and closing compressed tags, so the
            // substring leaves only the encoded payload.
            assertTrue(NotifyXMLUtils.decompressMessage(reply.substring(12, reply.length() - 13).trim()).contains("<notificationname>MOBCLIENT</notificationname>"));
        } finally {
            System.clearProperty("informer.compression.threshold");
        }
    }

    @Test
    void callsOutsideTheSessionAreRefused() throws Exception {
        // another user's credentials, a profile the session was not opened for, no profile at all
        assertTrue(callAs("outsider:secret", "notify", "getLogLevel", "sessionKey", session).endsWith("[informer:unauthorizedSession]"));
        assertTrue(call("notify", "getNotificationIds", "profile", "TRYPROF", "sessionKey", session).endsWith("[informer:unauthorizedSession]"));
        // An empty profile is refused as missing rather than as unauthorized.
        assertTrue(call("notify", "getNotificationIds", "profile", "", "sessionKey", session).contains("notificationRequired"));
    }

    @Test
    void loginFromBlockedDeviceToInactiveProfileOrInUnknownLanguageIsRefused() throws Exception {
        // The device is blocked, so logins from it are refused even for the active profile it
        // lists.
        exec("insert into isdevice (deviceid, serialnum, name, os, active, blocked, profiles) values (nextval('maxseq'), 'MOB-BLOCKED', 'Phone', 'Android', 1, 1, '|MOBCLIENT|')");
        // MOBIDLE gets MAXADMIN as a member below but is itself inactive.
        exec("insert into isnotify (notifyid, notifynum, app, active) values (nextval('maxseq'), 'MOBIDLE', 'MOBAPP', 0)");
        exec("insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), notifyid, 'MAXADMIN', 1, 0 from isnotify where notifynum = 'MOBIDLE'");
        // Each row gives a device serial, a profile, a language code and the expected error code,
        // and only one of these is wrong per row.
        String[][] tries = {{"MOB-BLOCKED", P, "EN", "BLOCKED"}, {P + "-DEV", "MOBIDLE", "EN", "INACTIVE"}, {P + "-DEV", P, "XX", "INVALID_LANGCODE"}};
        for (String[] t : tries) {
            // The language is changed by replacing the >EN< text in the extras, so the extras must
            // contain EN in exactly that form.
            String reply = call("notify", "login", "userId", "maxadmin", "password", "maxadmin", "deviceName", "Phone", "deviceSerialNumber", t[0],
                    "osVersion", "Android", "compressionSupported", false, "applicationId", StartedHost.extras(t[1]).replace(">EN<", ">" + t[2] + "<"));
            // A refusal arrives as an unauthenticated login reply with an error code, not as a
            // service error.
            assertTrue(reply.contains("<authenticated>false</authenticated>") && reply.contains("<errorcode>" + t[3] + "</errorcode>"), reply);
        }
    }

    @Test
    void oidcLoginTrustsOnlyAnIdTokenTheProviderSigned() throws Exception {
        // a provider on this machine: its configuration, the user info of the access token's user and its signing key
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) key.getPublic();
        // Port 0 lets the system pick a free port, which is read back from the address to build
        // the provider URL.
        HttpServer provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String url = "http://127.0.0.1:" + provider.getAddress().getPort();
        // The configuration names the user info and key endpoints. The user info answers sub S1.
        // The key set publishes the public key as K1, with its modulus and exponent in base64url.
        String[][] pages = {{"/.well-known/openid-configuration", "{\"userinfo_endpoint\":\"" + url + "/userinfo\",\"jwks_uri\":\"" + url + "/keys\"}"},
                {"/userinfo", "{\"sub\":\"S1\"}"},
                {"/keys", "{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"K1\",\"n\":\"" + base64Url(publicKey.getModulus().toByteArray())
                        + "\",\"e\":\"" + base64Url(publicKey.getPublicExponent().toByteArray()) + "\"}]}"}};
        for (String[] page : pages) {
            // Each handler answers its fixed body with status 200 and the body's exact length,
            // then closes the exchange.
            provider.createContext(page[0], exchange -> {
                byte[] body = page[1].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        provider.start();
        // Points the host at OIDCAuthenticator and the local provider, and names upn as the
        // identifying claim and id as the token type.
        String[][] settings = {{"informer.authenticator", OIDCAuthenticator.class.getName()}, {"informer.authenticator.oidcconfigurationendpoint", url},
                {"informer.authenticator.oidcuniqueidentifier", "upn"}, {"informer.authenticator.oidctokentype", "id"}};
        for (String[] setting : settings) System.setProperty(setting[0], setting[1]);
        try {
            // The access token is sent as the password. Its claims carry sub S1 inside xms_st, the
            // same subject the user info page answers.
            String accessToken = jwt("{\"alg\":\"RS256\",\"kid\":\"K1\"}", "{\"xms_st\":{\"sub\":\"S1\"}}", null);
            // Both ID tokens claim upn maxadmin. The first is unsigned with alg none; the second
            // is signed with the provider's private key under K1.
            String[] idTokens = {jwt("{\"alg\":\"none\"}", "{\"upn\":\"maxadmin\"}", null), jwt("{\"alg\":\"RS256\",\"kid\":\"K1\"}", "{\"upn\":\"maxadmin\"}", key.getPrivate())};
            String[] answers = new String[2];
            for (int i = 0; i < 2; i++) {
                // The ID token is passed as an extra element appended inside the extras.
                answers[i] = call("notify", "login", "userId", "maxadmin", "password", accessToken, "deviceName", "Phone", "deviceSerialNumber", P + "-DEV",
                        "osVersion", "Android", "compressionSupported", false, "applicationId", StartedHost.extras(P).replace("</extras>", "<extra>" + idTokens[i] + "</extra></extras>"));
            }
            // Only the signed ID token may open a session.
            assertTrue(!answers[0].contains("<sessionid>") && answers[1].contains("<sessionid>"), answers[0] + answers[1]);
        } finally {
            // Settings are cleared and the provider stopped even on failure, so later logins run
            // without them.
            for (String[] setting : settings) System.clearProperty(setting[0]);
            provider.stop(0);
        }
    }

    private static String base64Url(byte[] bytes) {
        // JWT segments use the URL-safe alphabet without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A JSON web token of the header and claims, signed with RS256 by the key, or unsigned without one. */
    private static String jwt(String header, String claims, PrivateKey key) throws Exception {
        // The signing input is the two encoded segments joined by a dot.
        String signed = base64Url(header.getBytes(StandardCharsets.UTF_8)) + "." + base64Url(claims.getBytes(StandardCharsets.UTF_8));
        // Without a key the token keeps its trailing dot and has an empty signature segment.
        if (key == null) return signed + ".";
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        // RS256 is SHA256withRSA over the ASCII bytes of the signing input, and the signature
        // becomes the third segment.
        signature.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + base64Url(signature.sign());
    }

    @Test
    void pushRegistrationOfOtherDevicesOrAppsIsRefused() throws Exception {
        // "0001" is not the session's device, so the reply must refuse to modify it.
        assertTrue(call("notify", "registerDeviceForPush", "sessionKey", session, "deviceId", "0001", "appName", "MOBCLIENTAPP", "token", "T")
                .contains("may not modify device 0001"));
        String unknown = call("notify", "registerDeviceForPush", "sessionKey", session, "deviceId", "", "appName", "NOSUCHAPP", "token", "T");
        // For an unknown app, the message must have its placeholder filled in with a value.
        assertTrue(unknown.contains("appNotRegistered") && !unknown.contains("{0}"), unknown);
        // Neither refused attempt may leave a push row for token T.
        assertNull(value("select pushdeviceid from ispushdevice where token = 'T'"));
    }
}
