/*
 * Runs the add-on's user-facing jobs end to end against a host that is started once for the whole
 * class. Each test drives the host through HTTP calls to the OSLC, SOAP (meaweb), export and
 * crontask endpoints, or through ui() events on an app opened with openProfile. It then checks the
 * reply text or the database through query and sql. Every test relies on the started host already
 * holding the TRYPROF profile and the maxadmin user. Rows a test inserts stay in the shared
 * database, and only the ASSETS catalog is deleted again.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.StartedHost.SERVER;
import static com.vallezo.maximo.notify.StartedHost.DB;
import static com.vallezo.maximo.notify.StartedHost.base;
import static com.vallezo.maximo.notify.StartedHost.extras;
import static com.vallezo.maximo.notify.StartedHost.http;
import static com.vallezo.maximo.notify.StartedHost.openProfile;
import static com.vallezo.maximo.notify.StartedHost.query;
import static com.vallezo.maximo.notify.StartedHost.sql;
import static com.vallezo.maximo.notify.StartedHost.ui;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vallezo.maximo.notify.selftest.MeaWebSelfTestDriver;
import com.vallezo.maximo.notify.selftest.OslcSelfTestDriver;
import com.vallezo.maximo.notify.xml.NotificationSession;

/** The add-on's jobs as its users run them, against the host stand-in as the start brings it up. */
class StartedHostTest {

    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
    }

    @Test
    void clientReadsReleaseAndServerVersion() throws Exception {
        // Both checks are substring matches on the raw reply, so they hold whatever wrapping the
        // service puts around the release and version text.
        assertTrue(http("POST", "/maximo/oslc/service/notify?lean=1&action=wsmethod:getRelease", "").contains("V6401-03"));
        assertTrue(http("POST", "/maximo/oslc/service/notifyinfo?lean=1&action=wsmethod:getVersion", "").contains("6.4.0"));
    }

    @Test
    void clientReadsServerStatusAndLanguages() throws Exception {
        assertTrue(http("POST", "/maximo/oslc/service/notifyinfo?lean=1&action=wsmethod:getServerInfo", "").contains("<status>ACTIVE</status>"));
        // The Java literal matches code=\"EN\" with real backslashes, so the language list is
        // expected as escaped markup inside a string value of the reply.
        assertTrue(http("POST", "/maximo/oslc/service/notifyinfo?lean=1&action=wsmethod:getSystemLanguages", "").contains("code=\\\"EN\\\""));
    }

    @Test
    void anonymousClientOpensAndClosesPublicSession() throws Exception {
        // a public profile and its anonymous user, as a licensed install holds them
        sql(SERVER + DB, "insert into maxuser (userid, loginid, status, maxuserid) values ('ANON', 'anon', 'ACTIVE', nextval('maxseq'))",
                "insert into isnotify (notifyid, notifynum, description, app, active, anonymousaccess, anonymoususer)"
                        + " values (nextval('maxseq'), 'PUBPROF', 'A public profile', 'ASSET', 1, 1, 'anon')");
        // The inner login document sits in CDATA so it travels as text; the reply carries it back
        // escaped, which is why the check below looks for &lt;responsecode&gt;.
        String login = http("POST", "/meaweb/services/NOTIFYPUBLIC", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<notifypubliclogin><profile>PUBPROF</profile><xml><![CDATA[<login xmlns=\"http://www.vallezo.com/maximo/notify\">"
                + "<anonymous>true</anonymous><langcode>EN</langcode><platform>ANDROID</platform></login>]]></xml></notifypubliclogin></s:Body></s:Envelope>");
        assertTrue(login.contains("&lt;responsecode&gt;SUCCESS"), login);
        // The session row written by the login holds the key the client must present, and the
        // login reply has to contain that same key.
        String key = query("select sessionkey from issession where isanonymous = 1 and profiles = 'PUBPROF'");
        assertTrue(login.contains(key));
        http("POST", "/meaweb/services/NOTIFYPUBLIC", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<notifypubliclogout><sessionId>" + key + "</sessionId></notifypubliclogout></s:Body></s:Envelope>");
        // A count of zero means the logout removes the session row rather than only marking it.
        assertEquals("0", query("select count(*) from issession where isanonymous = 1"));
    }

    @Test
    void userWhoIsNoMemberIsRefused() {
        // The user "outsider" has no maxuser row. The failure therefore comes back inside the
        // session object as USER_NOT_FOUND, not as an exception.
        NotificationSession s = new OslcSelfTestDriver(base + "/maximo/oslc/service/notify", true, false)
                .login("outsider", "secret", extras("TRYPROF"));
        assertFalse(s.isAuthenticated());
        assertEquals("USER_NOT_FOUND", s.getErrorCode());
    }

    @Test
    void memberLogsInReadsProfileAndLogsOut() {
        MeaWebSelfTestDriver client = new MeaWebSelfTestDriver(base + "/meaweb/services/NOTIFY", false, true);
        NotificationSession s = client.login("maxadmin", "maxadmin", extras("TRYPROF"));
        assertNotNull(s.getSessionId());
        assertEquals("System Administrator", client.getUserProfile(s).getDisplayName());
        client.logout(s);
        // Once logged out, the driver rejects any further use of the session with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> client.getUserProfile(s));
    }

    @Test
    void adminDownloadsProfileExport() throws Exception {
        String id = query("select notifyid from isnotify where notifynum = 'TRYPROF'");
        // A GET request has no body, hence null. The test expects the reply text to begin with the
        // HTTP status, here 200.
        String export = http("GET", "/maximo/notifyexport/?id=" + id, null);
        assertTrue(export.startsWith("200") && export.contains("<notifynum>TRYPROF</notifynum>"), export);
    }

    @Test
    void cronInstanceRunsOnceOnRequest() throws Exception {
        assertEquals("200 done\n", http("POST", "/maximo/crontask", "crontaskname=INFCATDELETION&instancename=INFCATDELETION01"));
        // A non-null lastrun shows that the on-request run was recorded on the instance row.
        assertNotNull(query("select lastrun from crontaskinstance where instancename = 'INFCATDELETION01'"));
    }

    @Test
    void rowstampEvaluatorStopsWhereThisDatabaseIsNotServed() throws Exception {
        // A monitoring catalog on TRYPROF gives the rowstamp evaluator something to work on.
        // Without it, the PostgreSQL refusal below would not be reached.
        sql(SERVER + DB, "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy, revision, initialized)"
                + " select nextval('maxseq'), notifyid, 'ASSETS', 'ASSET', 'UNPARTITIONED', 'MONITORING', 1, 1 from isnotify where notifynum = 'TRYPROF'");
        try {
            String answer = http("POST", "/maximo/crontask", "crontaskname=INFCATROWSTAMP&instancename=INFCATROWSTAMP01");
            assertTrue(answer.startsWith("500") && answer.contains("not supported on POSTGRESQL"), answer);
        } finally {
            // The catalog is deleted even when the assertion fails, so that later crontask runs do
            // not find it.
            sql(SERVER + DB, "delete from iscatalog where catalog = 'ASSETS'");
        }
    }

    @Test
    void adminExportsProfileFromApp() throws Exception {
        openProfile("NOTIFY", "TRYPROF");
        assertTrue(ui("action=event&event=about&show=about").contains("VERSION: Examplesoft Mobile Informer v6.4.0 Release V6401-03"));
        // the dialog's in-memory record leaves nothing to save, so the export opens at once
        String url = ui("action=event&event=EXPORT").replaceAll("(?s).*\nurl: /maximo(\\S+).*", "$1");
        assertTrue(http("GET", "/maximo" + url, null).contains("<notifynum>TRYPROF</notifynum>"), url);
    }

    @Test
    void adminResetsCaches() throws Exception {
        openProfile("NOTIFY", "TRYPROF");
        assertTrue(ui("action=event&event=resetcache&show=resetcache").contains("NOTIFYCACHE: Y"));
        ui("action=set&control=resetcache&attr=QUEUEPROCESSORS&value=Y");
        // An rc of 1 followed by "closed: resetcache" shows that the reset ran and the dialog
        // closed itself.
        String reset = ui("action=event&control=resetcache&event=dialogreset");
        assertTrue(reset.startsWith("200 rc: 1\nclosed: resetcache"), reset);
        // opened again, the dialog starts afresh
        assertTrue(ui("action=event&event=resetcache&show=resetcache").contains("QUEUEPROCESSORS: N"));
        // The cancel closes the dialog so that it is not left open on the shared app for later
        // tests.
        ui("action=event&control=resetcache&event=dialogcancel");
    }

    @Test
    void adminActivatesProfile() throws Exception {
        // a saved query of the host's app, and a profile on them as a licensed install saves it
        sql(SERVER + DB, "insert into query (queryid, app, clausename, owner, clause, ispublic) values (nextval('maxseq'), 'ASSET', 'ALLASSETS', 'MAXADMIN', '1=1', 1)",
                "insert into isnotify (notifyid, notifynum, app, clausename, active) values (nextval('maxseq'), 'NEWPROF', 'ASSET', 'ALLASSETS', 0)");
        openProfile("NOTIFY", "NEWPROF");
        assertTrue(ui("action=event&event=ACTIVATE").startsWith("200 rc: 1\napp: NOTIFY"));
        assertEquals("1", query("select active from isnotify where notifynum = 'NEWPROF'"));
    }

    @Test
    void adminRunsSelfTestOfEachType() throws Exception {
        openProfile("NOTIFY", "TRYPROF");
        ui("action=event&event=selftest");
        for (String type : new String[]{"DIRECT ", "OSLC " + base + "/maximo/oslc/service/notify", "MEAWEB " + base + "/meaweb/services/NOTIFY"}) {
            // The split uses a limit of 2, so a URL stays whole. "DIRECT " splits into DIRECT and
            // an empty string, which sets an empty URL for the direct type.
            String[] t = type.split(" ", 2);
            // A single set request carries several attr/value pairs, one for each field of the
            // self-test dialog.
            ui("action=set&control=selftest&attr=TYPE&value=" + t[0] + "&attr=URL&value=" + t[1] + "&attr=USEHTTPAUTH&value=Y"
                    + "&attr=USERNAME&value=maxadmin&attr=PASSWORD&value=maxadmin&attr=LANGCODE&value=EN");
            String run = ui("action=event&control=selftest&event=runtest&show=selftest");
            assertTrue(run.contains("RESULTS: Login succeeded.\nUser profile read.") && run.contains("Logout succeeded."), type + ": " + run);
        }
    }
}
