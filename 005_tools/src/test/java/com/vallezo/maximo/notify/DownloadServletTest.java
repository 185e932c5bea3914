/*
 * Checks, through GET requests to the started host, the servlet that serves a profile's mobile app
 * builds: the install page for each platform, the iOS manifest, and downloads of the app, its icon
 * and its provisioning data. One profile, DLPROF, with active iOS and Android builds is seeded
 * once for the whole class. Tests that set system properties clear them in a finally, so later
 * tests never see them.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.StartedHost.DB;
import static com.vallezo.maximo.notify.StartedHost.SERVER;
import static com.vallezo.maximo.notify.StartedHost.http;
import static com.vallezo.maximo.notify.StartedHost.sql;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The install pages and downloads of a profile's mobile app builds, as a phone's browser fetches them. */
class DownloadServletTest {
    /**
     * The profile is requested in upper case here, while the pages link it in lower case, as
     * dlprof.
     */
    private static final String APPS = "/maximo/informer/apps/DLPROF/";

    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
        // a profile with an active iOS and Android build, as the admin's upload leaves them
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, description, app, active) values (nextval('maxseq'), 'DLPROF', 'Downloads', 'ASSET', 1)",
                "insert into isappdeploy (appdeployid, notifyid, name, type, version, versionname, bundle, title, description, icon, application,"
                        + " provisionprofile, filename, active) select nextval('maxseq'), notifyid, 'Field', t, 3, '1.3', 'com.example.field', 'Field App',"
                        + " 'Field work', 'PNG'::bytea, b, 'PROV'::bytea, f, 1 from isnotify,"
                        + " (values ('IOS', 'SVBBREFUQQ==', 'Field App.ipa'), ('ANDROID', 'QVBLREFUQQ==', 'field.apk')) v(t, b, f) where notifynum = 'DLPROF'");
    }

    @Test
    void userInstallsAppFromProfilePage() throws Exception {
        String ios = http("GET", APPS + "?platform=IOS", null);
        // The iOS page links an itms-services install of the profile's manifest; &amp; is the HTML
        // form of the link's &.
        assertTrue(ios.contains("itms-services://?action=download-manifest&amp;url=") && ios.contains("/dlprof/app.plist"), ios);
        assertTrue(http("GET", APPS + "?platform=ANDROID", null).contains("/dlprof/?data=app&amp;platform=ANDROID"));
        assertTrue(http("GET", "/maximo/informer/apps/?platform=ANDROID", null).contains("Field App"));
        String plist = http("GET", APPS + "app.plist", null);
        assertTrue(plist.contains("<string>com.example.field</string>") && plist.contains("Field%20App.ipa</string>"), plist);
        // The file name travels URL-encoded in the path, and the answer is the status followed by
        // the body.
        assertEquals("200 IPADATA", http("GET", APPS + "Field%20App.ipa", null));
        assertEquals("200 APKDATA", http("GET", APPS + "?data=app&platform=ANDROID", null));
        assertEquals("200 PNG", http("GET", APPS + "?data=icon&platform=IOS", null));
        assertEquals("200 PROV", http("GET", APPS + "?data=profile", null));
        // With informer.deploy.streamapp set, the same download must return the same body.
        System.setProperty("informer.deploy.streamapp", "true");
        try {
            assertEquals("200 IPADATA", http("GET", APPS + "Field%20App.ipa", null));
        } finally {
            System.clearProperty("informer.deploy.streamapp");
        }
    }

    @Test
    void allProfilesPageLinksEachProfileAndFilesCarryTheirType() throws Exception {
        HttpURLConnection plist = (HttpURLConnection) new URL(StartedHost.base + APPS + "app.plist").openConnection();
        // The manifest is sent inline as XML under the fixed name manifest.plist, whatever the
        // build's file is called.
        assertTrue((plist.getContentType() + " " + plist.getHeaderField("Content-Disposition")).matches("text/xml.* inline; filename=manifest.plist"));
        assertEquals("image/png", new URL(StartedHost.base + APPS + "?data=icon&platform=IOS").openConnection().getContentType());
        String page = pageUnderDeployUrl("/maximo/informer/apps/?platform=ANDROID");
        assertTrue(page.contains("/maximo/informer/apps/dlprof/?data=app&amp;platform=ANDROID"), page);
    }

    @Test
    void profilePageUnderNotifyExportLinksTheProfile() throws Exception {
        String page = pageUnderDeployUrl("/maximo/notifyexport/appdeploy/DLPROF/?platform=ANDROID");
        assertTrue(page.contains("/maximo/informer/apps/dlprof/?data=app&amp;platform=ANDROID"), page);
    }

    /** The page at that path with informer.system.deploy.url set to the apps servlet. */
    private static String pageUnderDeployUrl(String path) throws Exception {
        // The pages then build their links from this base, which the assertions check as the
        // /maximo/informer/apps/dlprof/ path.
        System.setProperty("informer.system.deploy.url", StartedHost.base + "/maximo/informer/apps");
        try {
            return http("GET", path, null);
        } finally {
            System.clearProperty("informer.system.deploy.url");
        }
    }

    @Test
    void pageIsRefusedForUnknownProfilePlatformOrBuild() throws Exception {
        assertTrue(http("GET", "/maximo/informer/apps/NOPROF/?platform=IOS", null).contains("The profile NOPROF does not exist."));
        // the test's client names no phone in its User-Agent
        assertTrue(http("GET", APPS, null).contains("UNKNOWN is not a supported platform"));
        // WINDOWS gets past the platform check but finds no build, so the answer is the profile's
        // own message.
        assertTrue(http("GET", APPS + "?platform=WINDOWS", null).contains("No active applications were found for the DLPROF profile on the WINDOWS platform."));
    }
}
