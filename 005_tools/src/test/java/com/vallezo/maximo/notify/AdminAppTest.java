/*
 * Tests the administrators' actions against one shared started host. Each action goes through the
 * text UI endpoint, raw SQL, plain HTTP calls or uploads, and is checked through the UI's text
 * answers and the database. Every test inserts a profile with its own notifynum against the host
 * app and saved query made once in start(). It then opens that profile with open(), and the ui
 * calls that follow act on it until another profile is opened. Answers such as "200 rc: 1",
 * "message: …" and "question: …" are matched as text. After a question, an "action=answer" call
 * gives the reply, so the question and its answer must stay in that order.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.StartedHost.DB;
import static com.vallezo.maximo.notify.StartedHost.SERVER;
import static com.vallezo.maximo.notify.StartedHost.base;
import static com.vallezo.maximo.notify.StartedHost.extras;
import static com.vallezo.maximo.notify.StartedHost.http;
import static com.vallezo.maximo.notify.StartedHost.query;
import static com.vallezo.maximo.notify.StartedHost.sql;
import static com.vallezo.maximo.notify.StartedHost.ui;
import static com.vallezo.maximo.notify.StartedHost.upload;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vallezo.maximo.notify.selftest.OslcSelfTestDriver;
import com.vallezo.maximo.notify.xml.NotificationSession;

import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;

/** The administrators' jobs in the apps NOTIFY and NOTIFYADM, each on a profile of its own. */
class AdminAppTest {

    /**
     * Runs once for the class, so the host app ADMAPP and its public query ADMQ exist before any
     * profile row refers to them.
     */
    @BeforeAll
    static void start() throws Exception {
        // The host is started before the inserts, since sql and every helper below are static
        // members of StartedHost.
        StartedHost.start();
        // a host app with a saved query, on which the profiles below are valid
        sql(SERVER + DB, "insert into maxapps (app, maintbname, maxappsid) values ('ADMAPP', 'ASSET', nextval('maxseq'))",
                "insert into query (queryid, app, clausename, owner, clause, ispublic) values (nextval('maxseq'), 'ADMAPP', 'ADMQ', 'MAXADMIN', '1=1', 1)");
    }

    /** A profile as a licensed install saves it; its id. */
    private static String profile(String num, int active, String... rows) throws Exception {
        // Values are pasted into the SQL text, so num must not hold a single quote. Passing active
        // as 1 or 0 lets a test choose whether the profile starts active.
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, description, app, clausename, active)"
                + " values (nextval('maxseq'), '" + num + "', 'Profile " + num + "', 'ADMAPP', 'ADMQ', " + active + ")");
        // The new id is read back by notifynum, so each test uses a num of its own to keep this
        // lookup to a single row.
        String id = query("select notifyid from isnotify where notifynum = '" + num + "'");
        // Each extra row runs after every ":id" is replaced by the new id. For example,
        // member("MAXADMIN") becomes an isnotifyuser insert tied to this profile.
        for (String row : rows) sql(SERVER + DB, row.replace(":id", id));
        return id;
    }

    private static String open(String app, String id) throws Exception {
        // Makes the profile current in the given app; later ui calls that name no app act on it.
        return ui("action=open&app=" + app + "&id=" + id);
    }

    private static String member(String user) {
        // Gives a row to be passed to profile: an active, not disabled member for the user, still
        // holding ":id" for profile to fill in.
        return "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) values (nextval('maxseq'), :id, '" + user + "', 1, 0)";
    }

    private static String build(String type) {
        // Gives a row to be passed to profile: an active version 1 build of the given type, with a
        // short Base64 application field.
        return "insert into isappdeploy (appdeployid, notifyid, name, type, version, application, active) values (nextval('maxseq'), :id, 'App', '"
                + type + "', 1, 'QQ==', 1)";
    }


    private static byte[] read(HttpURLConnection c) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[8192];
            // Copies 8 KB at a time until read returns 0 or -1, then the stream is closed by the
            // try block.
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    /** The URL a bean opened, fetched. */
    private static String download(String answer) throws Exception {
        // Keeps the text after the first line that starts with "url: ", up to the end of that
        // line. Spaces are encoded as %20 before the GET, and the answer begins with the HTTP
        // status, as in "200 line one".
        String url = answer.replaceAll("(?s).*\nurl: (\\S[^\n]*).*", "$1");
        return http("GET", url.replace(" ", "%20"), null);
    }

    /** Makes current the first row of the control's table whose values hold the text. */
    private static void goToRow(String control, String text) throws Exception {
        String shown = "";
        // Tries rows 0 to 49 and stops at the first whose shown table text contains the given
        // text. After 50 misses, the last answer becomes the assertion message.
        for (int row = 0; row < 50; row++) if ((shown = ui("action=row&control=" + control + "&row=" + row + "&show=" + control)).contains(text)) return;
        throw new AssertionError(shown);
    }

    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(buf)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                z.putNextEntry(new ZipEntry(namesAndTexts[i]));
                // An entry whose name ends in ".png" gets a 4×4 RGB image and its text argument is
                // never read, so null may be passed there, as adminUploadsAppBuildAndMakesItActive
                // does.
                if (namesAndTexts[i].endsWith(".png")) ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", z);
                else z.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return buf.toByteArray();
    }

    @Test
    void adminDeactivatesProfile() throws Exception {
        // Opens an active profile with one catalog that is initialized and uses the EVENT
        // strategy.
        open("NOTIFY", profile("ADOFF", 1, "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy, revision, initialized)"
                + " values (nextval('maxseq'), :id, 'ADOFFCAT', 'ASSET', 'UNPARTITIONED', 'EVENT', 1, 1)"));
        // Makes row 0 of that control current before the profile-level event.
        ui("action=row&control=1292336901484&row=0");
        assertTrue(ui("action=event&event=DEACTIVATE").startsWith("200 rc: 1\n"));
        // The event's success answer alone is not enough; the active flag is also checked in the
        // table.
        assertEquals("0", query("select active from isnotify where notifynum = 'ADOFF'"));
        // the inactive profile is editable at once: its catalogs' initialization, its trigger objects
        ui("action=select&control=1292336901484&rows=0");
        // Row 0 is selected first because the event acts on the selected catalogs.
        String init = ui("action=event&control=1292336901484&event=initcatalog");
        assertTrue(init.contains("message: Initialization of the selected catalogs has started."), init);
        assertTrue(ui("action=set&attr=ALTTRIGROOT&value=SR").startsWith("200 rc: 1\n"));
        // A comma-separated list is accepted and shown back as set, after a single value was
        // accepted just before.
        String both = ui("action=set&attr=ALTTRIGROOT&value=SR,%20ASSET");
        assertTrue(both.startsWith("200 rc: 1\n") && both.contains("ALTTRIGROOT: SR, ASSET"), both);
    }

    @Test
    void inactiveProfileIsDeletedWithItsParts() throws Exception {
        // An inactive profile with a member, an Android build, a resource, a catalog and a
        // job-queue row. The job row's errormsg 'ADDEL' lets it be counted after the catalog is
        // gone.
        String id = profile("ADDEL", 0, member("MAXADMIN"), build("ANDROID"),
                "insert into isnotifyresource (notifyresourceid, notifyid, name, resourcetype, data) values (nextval('maxseq'), :id, 'doc', 'DOCUMENT', 'QQ==')",
                "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy) values (nextval('maxseq'), :id, 'ADDELCAT', 'ASSET', 'UNPARTITIONED', 'EVENT')",
                "insert into iscatalogjobqueue (jobtype, proctype, jobstatus, errorcount, catalogid, revision, errormsg) select 0, 0, 3, 5, catalogid, 1, 'ADDEL' from iscatalog where catalog = 'ADDELCAT'");
        open("NOTIFY", id);
        // Marks the profile for deletion; nothing is removed until SAVE.
        ui("action=event&event=toggledeleterow");
        assertTrue(ui("action=event&event=SAVE").startsWith("200 rc: 1\n"));
        assertEquals("0", query("select count(*) from isnotify where notifyid = " + id));
        // The four counts are added together, so a zero proves that every one of them is zero.
        assertEquals("0", query("select (select count(*) from isnotifyuser where notifyid = " + id + ") + (select count(*) from isappdeploy where notifyid = "
                + id + ") + (select count(*) from isnotifyresource where notifyid = " + id + ") + (select count(*) from iscatalogjobqueue where errormsg = 'ADDEL')"));
    }

    @Test
    void profileActionsRefusedWhereTheProfileIsNotReady() throws Exception {
        open("NOTIFY", profile("ADIDLE", 0));
        // ADIDLE is inactive and has no generatesqlite flag, so both events are refused with a
        // message.
        assertTrue(ui("action=event&event=DEACTIVATE").contains("message: Profile ADIDLE is not active."));
        assertTrue(ui("action=event&event=GENSQLITE").contains("message: The profile does not generate a SQLite database."));
        // This catalog is not initialized, which is the refusal checked next.
        open("NOTIFY", profile("ADRAW", 0, "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, revision, initialized) values (nextval('maxseq'), :id, 'ADRAWCAT', 'ASSET', 'UNPARTITIONED', 1, 0)"));
        assertTrue(ui("action=event&event=GENSQLITE").contains("message: All catalogs of profile ADRAW must be initialized first."));
        // Bypasses the UI: the set is opened as the system user, so the delete rule is tested on
        // the object itself.
        MboSetRemote profiles = MXServer.getMXServer().getMboSet("ISNOTIFY", MXServer.getMXServer().getSystemUserInfo());
        profile("ADLIVE", 1);
        // The where clause is set after ADLIVE was inserted, so getMbo(0) loads that active
        // profile.
        profiles.setWhere("notifynum = 'ADLIVE'");
        MXApplicationException e = assertThrows(MXApplicationException.class, () -> profiles.getMbo(0).delete());
        assertEquals("cannotDeleteActive", e.getErrorKey());
    }

    @Test
    void adminQueuesSqliteGeneration() throws Exception {
        // Sets the generatesqlite flag that ADIDLE lacked, so the same event is queued instead of
        // refused.
        open("NOTIFY", profile("ADSQL", 1, "update isnotify set generatesqlite = 1 where notifyid = :id"));
        assertTrue(ui("action=event&event=GENSQLITE").contains("message: Generation of the SQLite database is queued."));
    }

    @Test
    void adminRegeneratesPreloads() throws Exception {
        open("NOTIFY", profile("ADPRE", 1, "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy, revision, initialized, preload)"
                + " values (nextval('maxseq'), :id, 'ADPRECAT', 'ASSET', 'UNPARTITIONED', 'QUEUE', 1, 1, 1)"));
        // The event first asks for confirmation; preloading starts only once the answer is yes.
        assertTrue(ui("action=event&event=REPRELOAD").contains("question: informer.REPRELOAD()"));
        assertTrue(ui("action=answer&answer=yes").contains("message: Preloading has started."));
    }

    @Test
    void adminResetsDevicesOfCatalog() throws Exception {
        // Relies on a device with serial number 0001 already present in the host's data.
        String device = query("select deviceid from isdevice where serialnum = '0001'");
        // Registers that device for the catalog three times, once for each of three language
        // codes.
        open("NOTIFYADM", profile("ADREG", 1, "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, revision, initialized) values (nextval('maxseq'), :id, 'ADREGCAT', 'ASSET', 'UNPARTITIONED', 1, 1)",
                "insert into iscatalogdevice (catalogdeviceid, catalogid, devicekey, langcode) select nextval('maxseq'), catalogid, " + device
                        + ", l from iscatalog, (values ('EN'), ('FR'), ('DE')) v(l) where catalog = 'ADREGCAT'"));
        String count = "select count(*) from iscatalogdevice d join iscatalog c on c.catalogid = d.catalogid where catalog = 'ADREGCAT'";
        ui("action=select&control=catalogdevices&rows=0");
        assertTrue(ui("action=event&control=catalogdevices&event=resetdevices").contains("warning: The selected device catalog registrations were reset."));
        // Resetting the selected row 0 removes one of the three registrations, which leaves 2.
        assertEquals("2", query(count));
        assertTrue(ui("action=event&control=catalogdevices&event=resetalldevices").contains("question: informer.resetalldevices()"));
        // Resetting all asks first; after yes, no registration of the catalog is left.
        assertTrue(ui("action=answer&answer=yes").contains("warning: All device registrations of catalog ADREGCAT were reset."));
        assertEquals("0", query(count));
    }

    @Test
    void adminMailsAppLinkToMember() throws Exception {
        // Inserts a person with an e-mail address and a user tied to it, so the app link has
        // somewhere to go.
        sql(SERVER + DB, "insert into person (personid, displayname, primaryemail) values ('ADMAILER', 'Mai Ler', 'admailer@example.com')",
                "insert into maxuser (userid, loginid, personid, status, maxuserid) values ('ADMAILER', 'admailer', 'ADMAILER', 'ACTIVE', nextval('maxseq'))");
        open("NOTIFYADM", profile("ADMAIL", 1, member("ADMAILER"), build("IOS")));
        // Port 0 lets the system pick a free port. The receiver starts before the event, so accept
        // is already waiting when the mail is sent.
        try (ServerSocket smtp = new ServerSocket(0)) {
            CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> receive(smtp));
            // The SMTP properties are set only around the send and cleared in finally, so no other
            // test sends mail here.
            System.setProperty("mxe.smtp.host", "127.0.0.1");
            System.setProperty("mxe.smtp.port", String.valueOf(smtp.getLocalPort()));
            String sent;
            try {
                ui("action=select&control=user_table&rows=0");
                sent = ui("action=event&control=user_table&event=sendapplink");
            } finally {
                System.clearProperty("mxe.smtp.host");
                System.clearProperty("mxe.smtp.port");
            }
            assertTrue(sent.contains("rc: 1\nmessage: "), sent);
            // Waits at most 20 seconds for the receiver. A failure inside receive surfaces here as
            // an ExecutionException.
            String text = mail.get(20, TimeUnit.SECONDS);
            assertTrue(text.contains("To: admailer@example.com") && text.contains("Profile ADMAIL application download link."), text);
            // Removing "=" followed by a line break joins quoted-printable soft line breaks, so a
            // link that was wrapped across lines can be matched.
            assertTrue(text.replace("=\n", "").contains("/notifyexport/appdeploy/admail"), text);
        }
    }

    /** One mail taken as a plain SMTP server takes it; its header and text. */
    private static String receive(ServerSocket server) {
        // Plays a minimal SMTP server on one connection. It greets with 220 and answers 354 to
        // DATA. It collects lines until a lone ".", which gets "250 taken", answers QUIT with 221
        // and stops, and gives "250 ok" to everything else. It returns the collected headers and
        // body, one line per "\n".
        try (Socket s = server.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            out.print("220 test\r\n");
            out.flush();
            StringBuilder data = new StringBuilder();
            boolean inData = false;
            for (String line; (line = in.readLine()) != null; ) {
                if (inData && !line.equals(".")) data.append(line).append('\n');
                else {
                    // For example, "DATA" gets 354 and switches inData on, the "." line gets "250
                    // taken" and switches it off, and "QUIT" gets 221, which ends the loop.
                    String reply = inData ? "250 taken" : line.toUpperCase().startsWith("DATA") ? "354 go on" : line.toUpperCase().startsWith("QUIT") ? "221 bye" : "250 ok";
                    inData = reply.startsWith("354");
                    out.print(reply + "\r\n");
                    out.flush();
                    if (reply.startsWith("221")) break;
                }
            }
            return data.toString();
        } catch (Exception e) {
            // Wrapped so the lambda in supplyAsync can call receive without a checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void adminViewsDownloadsAndDeletesDeviceLogs() throws Exception {
        // the profile's one device, as its logins leave it
        open("NOTIFYADM", profile("ADLOG", 1, "insert into isdevice (deviceid, serialnum, name, os, active, profiles) values (nextval('maxseq'), 'ADLOG-1', 'Log Phone', 'Android', 1, '|ADLOG|')",
                "insert into isdevicelog (devicelogid, deviceid, type, status, log, logdate, profiles) select nextval('maxseq'), deviceid, t, 'RECEIVED', l, now(), 'ADLOG'"
                        + " from isdevice, (values ('LOG', 'line one'), ('SCREENSHOT', 'SlBFRw==')) v(t, l) where serialnum = 'ADLOG-1'"));
        // The LOG row's text comes back as the download body. The screenshot row's stored data
        // comes back as the body shown next.
        assertEquals("200 line one", download(ui("action=event&control=log&event=download")));
        assertEquals("200 JPEG", download(ui("action=event&control=sc&event=showsc")));
        ui("action=select&control=log&rows=0");
        // Only the selected LOG row is deleted, so SCREENSHOT is the one type left for the
        // profile.
        ui("action=event&control=log&event=deleteselected");
        assertEquals("SCREENSHOT", query("select string_agg(type, ',') from isdevicelog where profiles = 'ADLOG'"));
    }

    @Test
    void screenshotRequestedAfterTheTableWasShownRunsUpToTheLicence() throws Exception {
        // a device whose one screenshot was received; the table of its screenshots is shown first
        open("NOTIFYADM", profile("ADSHOT", 1, "insert into isdevice (deviceid, serialnum, name, os, active, profiles) values (nextval('maxseq'), 'ADSHOT-1', 'Shot Phone', 'Android', 1, '|ADSHOT|')",
                "insert into isdevicelog (devicelogid, deviceid, type, status, log, logdate, profiles) select nextval('maxseq'), deviceid, 'SCREENSHOT', 'COMP', 'SlBFRw==', now(), 'ADSHOT'"
                        + " from isdevice where serialnum = 'ADSHOT-1'"));
        // Shows the screenshot table for row 0 before the request, the order this test covers.
        ui("action=row&control=devices&row=0&show=sc");
        // the request is added; the device's save is the licence's to allow
        assertTrue(ui("action=event&control=devices&event=requestscreenshot").contains("message: No licence is installed."));
    }

    @Test
    void membersNotificationsTableListsTheActiveOnes() throws Exception {
        // Inserts four notifications with g from 1 to 4 and active set to g % 2. Only g = 1 and g
        // = 3 are active, which is where "of 2" comes from.
        open("NOTIFYADM", profile("ADACT", 1, member("MAXADMIN"), "insert into isusernotification (usernotificationid, userid, notifyid, objectname, recordid, active, sequence)"
                + " select nextval('maxseq'), 'MAXADMIN', :id, 'ASSET', g, g % 2, g from generate_series(1, 4) g"));
        assertTrue(ui("action=row&control=user_table&row=0&show=active_notifications").contains("bean active_notifications: row 0 of 2,"));
    }

    @Test
    void memberTablesAskBeforeActingWhenEmpty() throws Exception {
        open("NOTIFYADM", profile("ADNOUSER", 0));
        // ADNOUSER has no members; the event still asks first, and the reply is no.
        assertTrue(ui("action=event&control=user_table&event=refreshuser").contains("question: informer.refreshuser()"));
        ui("action=answer&answer=no");
        open("NOTIFYADM", profile("ADNOHIST", 0, member("MAXADMIN")));
        ui("action=row&control=user_table&row=0");
        // ADNOHIST has a member but no session history; deleteall still asks, and the reply is no.
        assertTrue(ui("action=event&control=sessionhistory&event=deleteall").contains("question: informer.session.deleteall()"));
        ui("action=answer&answer=no");
    }

    @Test
    void actionsOnNoSelectedRowOnlySaySo() throws Exception {
        open("NOTIFYADM", profile("ADNONE", 1, member("MAXADMIN"), "insert into isnotifycommandlog (notifycommandlogid, notifyid, userid, commandname, active)"
                + " values (nextval('maxseq'), :id, 'MAXADMIN', 'ECHO', 1)"));
        // No row was selected in either table, so each event only returns a message.
        assertTrue(ui("action=event&control=user_table&event=sendapplink").contains("message: No user is selected."));
        assertTrue(ui("action=event&control=errors&event=retryselected").contains("message: No error is selected for retry."));
        // a logged error without its GUID cannot be sent again
        assertTrue(ui("action=event&control=errors&event=resubmit").contains("rc: -1\nmessage: The command has no GUID."));
        // The refused resubmit leaves the logged command active.
        assertEquals("1", query("select active from isnotifycommandlog where notifyid = (select notifyid from isnotify where notifynum = 'ADNONE')"));
    }

    @Test
    void adminUploadsExtensionJarWhoseCommandRunsAndDownloadsIt() throws Exception {
        byte[] jar = commandJar();
        open("NOTIFY", profile("ADJAR", 1));
        // The jar's manifest registers GreetCommand as command GREET, which the query below reads
        // back.
        assertTrue(upload("importjarfile", "importcmd", "greet.jar", jar).contains("message: File greet.jar was imported."));
        try {
            assertEquals("jarcmd.GreetCommand", query("select classname from isnotifycommand where name = 'GREET'"));
            // Relies on a profile TRYPROF already present in the host's data, and links GREET to
            // it so a device session can run it.
            sql(SERVER + DB, "insert into isnotifycommandlink (notifycommandlinkid, notifyid, notifycommandid) select nextval('maxseq'), n.notifyid, c.notifycommandid"
                    + " from isnotify n, isnotifycommand c where n.notifynum = 'TRYPROF' and c.name = 'GREET'");
            OslcSelfTestDriver client = new OslcSelfTestDriver(base + "/maximo/oslc/service/notify", true, false);
            NotificationSession session = client.login("maxadmin", "maxadmin", extras("TRYPROF"));
            // Calls the command through the SOAP service with the session key. The command XML
            // goes in CDATA and isCompressed is false, so it is read as plain XML.
            String run = http("POST", "/meaweb/services/NOTIFY", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><notifyexecuteCommand>"
                    + "<notificationId>0</notificationId><sessionKey>" + session.getSessionId() + "</sessionKey><profile>TRYPROF</profile><command>GREET</command><commandXML><![CDATA["
                    + "<command xmlns=\"http://www.vallezo.com/maximo/notify\" name=\"GREET\"/>]]></commandXML><isCompressed>false</isCompressed></notifyexecuteCommand></s:Body></s:Envelope>");
            client.logout(session);
            assertTrue(run.contains("hello from a jar"), run);
            open("NOTIFY", query("select notifyid from isnotify where notifynum = 'ADJAR'"));
            goToRow("jars", "NAME: greet.jar\n");
            // Keeps the non-space text after "url: "; the request then needs Basic credentials
            // added by hand.
            String url = ui("action=event&control=jars&event=jardownload").replaceAll("(?s).*\nurl: (\\S+).*", "$1");
            HttpURLConnection c = (HttpURLConnection) new URL(base + url).openConnection();
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)));
            // The downloaded bytes must equal the uploaded jar byte for byte.
            assertArrayEquals(jar, read(c));
        } finally {
            // Removes the link, the command and the jar even when an assertion failed, so GREET
            // does not stay registered.
            sql(SERVER + DB, "delete from isnotifycommandlink where notifycommandid in (select notifycommandid from isnotifycommand where name = 'GREET')",
                    "delete from isnotifycommand where name = 'GREET'", "delete from isnotifyjars where name = 'greet.jar'");
        }
    }

    /** A jar with one command class compiled here and the manifest that names it. */
    private static byte[] commandJar() throws Exception {
        File dir = Files.createTempDirectory("cmdjar").toFile();
        File src = new File(dir, "GreetCommand.java");
        Files.write(src.toPath(), ("package jarcmd;\n@javax.xml.bind.annotation.XmlRootElement(name = \"command\", namespace = \"http://www.vallezo.com/maximo/notify\")\n"
                + "public class GreetCommand extends com.vallezo.maximo.notify.commands.BasicCommand {\n"
                + "    public String getName() { return \"GREET\"; }\n    public String execute() { return \"hello from a jar\"; }\n}\n").getBytes(StandardCharsets.UTF_8));
        // Compiles against the test's own class path so BasicCommand resolves; 0 means the compile
        // succeeded. getSystemJavaCompiler returns null on a runtime with no compiler.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), "-cp", System.getProperty("java.class.path"), src.getPath()));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(buf)) {
            // Writes the descriptor that names the command class, then the class file at its
            // package path.
            z.putNextEntry(new ZipEntry("META-INF/informer-commands.xml"));
            z.write("<commands xmlns=\"http://www.vallezo.com/maximo/notify\"><command>jarcmd.GreetCommand</command></commands>".getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("jarcmd/GreetCommand.class"));
            z.write(Files.readAllBytes(new File(dir, "jarcmd/GreetCommand.class").toPath()));
        }
        return buf.toByteArray();
    }

    @Test
    void adminResubmitsFailedCommandAndRaisesServiceRequest() throws Exception {
        // an active error and one deleted before in the errors tab
        String id = profile("ADERR", 1, member("MAXADMIN"),
                "insert into isnotifycommandlink (notifycommandlinkid, notifyid, notifycommandid) select nextval('maxseq'), :id, notifycommandid from isnotifycommand where name = 'ECHO'",
                "insert into isnotifycommandlog (notifycommandlogid, guid, usernotificationid, notifyid, userid, commandname, devicename, deviceos, deviceserialnum, detail, xml, errordate, active)"
                        + " values (nextval('maxseq'), 'h15b-err-1', 0, :id, 'MAXADMIN', 'ECHO', 'Informer Self Test', 'Java', '0001', 'It failed',"
                        + " '<command xmlns=\"http://www.vallezo.com/maximo/notify\" name=\"ECHO\"><msg>hi</msg></command>', now(), 1),"
                        + " (nextval('maxseq'), 'h15b-err-0', 0, :id, 'MAXADMIN', 'ECHO', 'Informer Self Test', 'Java', '0001', 'Deleted', null, now(), 0)");
        open("NOTIFYADM", id);
        // Asks first; the answer yes raises the service request and stores its ticket id on the
        // active error row.
        assertTrue(ui("action=event&control=errors&event=createincident").contains("question: informer.createincident()"));
        assertTrue(ui("action=answer&answer=yes").contains("message: Service request "));
        assertNotNull(query("select ticketid from isnotifycommandlog where guid = 'h15b-err-1'"));
        assertTrue(ui("action=event&control=errors&event=resubmit").contains("message: The command was resubmitted."));
        // The resubmit is saved before the checks: the error then becomes inactive and one history
        // row with its GUID appears.
        ui("action=event&event=SAVE");
        assertEquals("0", query("select active from isnotifycommandlog where guid = 'h15b-err-1'"));
        assertEquals("1", query("select count(*) from iscommandhistory where guid = 'h15b-err-1'"));
        // the tab lists the active errors only: none is left
        open("NOTIFYADM", id);
        // The GUID 'h15b-err-0' row was inactive from the start, so with the resubmitted one now
        // inactive the tab lists 0 rows.
        assertTrue(http("GET", "/maximo/ui?show=errors", null).contains(" of 0,"));
    }

    @Test
    void adminUploadsAndDownloadsProfileResource() throws Exception {
        open("NOTIFY", profile("ADRES", 1));
        // The uploaded "notes.txt" is saved as name notes, extension txt and type DOCUMENT.
        assertTrue(upload("importresfile", "importresource", "notes.txt", "hello".getBytes(StandardCharsets.UTF_8)).contains("message: File notes.txt was imported."));
        ui("action=event&event=SAVE");
        assertEquals("notes|txt|DOCUMENT", query("select name || '|' || extension || '|' || resourcetype from isnotifyresource"
                + " where notifyid = (select notifyid from isnotify where notifynum = 'ADRES')"));
        assertEquals("200 hello", download(ui("action=event&control=resources&event=resdownload")));
    }

    @Test
    void adminUploadsAppBuildAndMakesItActive() throws Exception {
        open("NOTIFY", profile("ADAPP", 1));
        // The zip holds a manifest, a PNG icon and the package app.apk. The upload asks first, and
        // the build is saved only after yes.
        String up = upload("importappfile", "importapplication", "build.zip", zip("manifest.xml", "<manifest xmlns=\"http://www.vallezo.com/maximo/notify\"><name>Zipped</name>"
                + "<version>7</version><versionname>7.0</versionname><bundle>com.example.zip</bundle><title>Zip</title></manifest>", "icon.png", null, "app.apk", "APK"));
        assertTrue(up.contains("question: informer.importapplication()"), up);
        assertTrue(ui("action=answer&answer=yes").contains("message: The ANDROID application Zipped, version 7.0, was imported."));
        // The imported build is checked as an ANDROID build with version 7, active, under its file
        // name app.apk.
        assertEquals("ANDROID|7|1|app.apk", query("select type || '|' || version || '|' || active || '|' || filename from isappdeploy"
                + " where notifyid = (select notifyid from isnotify where notifynum = 'ADAPP')"));
    }

    @Test
    void pushRowPickedAfterSaveIsTheOneActedOn() throws Exception {
        // Two push registrations on one profile, with app names h25first and h25second.
        String id = profile("ADH25REG", 1, "insert into ispushreg (pushregid, notifyid, appname, type, servertoken) values (nextval('maxseq'), :id, 'h25first', 'ANDROID', '{}'),"
                + " (nextval('maxseq'), :id, 'h25second', 'ANDROID', '{}')");
        open("NOTIFY", id);
        ui("action=row&control=pushreg&row=0");
        // Row 0 is picked and saved, then row 1 is picked; the relay must see only the second app
        // name.
        ui("action=event&event=SAVE");
        ui("action=row&control=pushreg&row=1");
        ui("action=event&control=pushreg&event=regidentification");
        String received = http("GET", "/pushrelay/received", null);
        assertTrue(received.contains("\"appName\":\"h25second\"") && !received.contains("h25first"), received);
    }

    @Test
    void uploadOfWrongFileTypeIsRefused() throws Exception {
        open("NOTIFY", profile("ADBAD", 1));
        // A wrong extension, a zip without manifest.xml and a non-jar are each refused with a
        // message, and no build row is saved.
        assertTrue(upload("importappfile", "importapplication", "build.tar", new byte[]{1}).contains("message: File build.tar is not a zip archive."));
        assertTrue(upload("importappfile", "importapplication", "build.zip", zip("app.apk", "APK")).contains("message: Archive build.zip holds no manifest.xml."));
        assertTrue(upload("importjarfile", "importcmd", "greet.zip", new byte[]{1}).contains("File greet.zip is not a command jar"));
        assertEquals("0", query("select count(*) from isappdeploy where notifyid = (select notifyid from isnotify where notifynum = 'ADBAD')"));
    }

    @Test
    void adminConfiguresPushAndSendsTestPush() throws Exception {
        String id = profile("ADPUSH", 1);
        open("NOTIFY", id);
        // Adds a registration row and fills in its app name and type. The pushcert dialog then
        // takes a service-account file, and closing the dialog is the upload's answer.
        ui("action=event&control=pushreg&event=addrow");
        ui("action=set&control=pushreg&attr=APPNAME&value=adpushapp&attr=TYPE&value=ANDROID");
        ui("action=event&event=pushcert");
        assertTrue(upload("pushcertfile", "importcert", "account.json", "{\"type\":\"service_account\"}".getBytes(StandardCharsets.UTF_8)).contains("closed: pushcert"));
        ui("action=event&event=SAVE");
        ui("action=event&control=pushreg&event=regidentification");
        assertTrue(http("GET", "/pushrelay/received", null).contains("\"appName\":\"adpushapp\""));
        // Registers a push device with a token for the new app, so the test push has a target.
        sql(SERVER + DB, "insert into ispushdevice (pushdeviceid, pushregid, deviceuid, userid, token, regdate)"
                + " select nextval('maxseq'), pushregid, '0001', 'MAXADMIN', 'adpush-token', now() from ispushreg where appname = 'adpushapp'");
        open("NOTIFY", id);
        assertTrue(ui("action=event&control=pushdevices&event=test").contains("message: A test push was sent to device"));
        // The push reaches the relay later. The loop polls up to 100 times, 200 ms apart, so it
        // gives up after about 20 seconds.
        for (int i = 0; !http("GET", "/pushrelay/received", null).contains("adpush-token"); i++) {
            assertTrue(i < 100);
            Thread.sleep(200);
        }
    }

    @Test
    void wrongLicenceTextIsRefused() throws Exception {
        open("NOTIFY", profile("ADLIC", 1));
        assertTrue(ui("action=event&event=license").contains("opened: license"));
        // Text that is not licence XML is refused with rc -1, and the dialog is then cancelled.
        assertTrue(ui("action=set&control=license&attr=LICENSE&value=not+a+licence").contains("rc: -1\nmessage: The License XML could not be processed"));
        ui("action=event&control=license&event=dialogcancel");
    }

    @Test
    void adminViewsProfilePerformance() throws Exception {
        // A second profile's summary row is inserted as well; the table must list only ADPERF's
        // one row, with counts 7 and 3.
        String id = profile("ADPERF", 1, "insert into istrackingsummary (trackingsummaryid, notifyid, period, pushcount, commandcount) values (nextval('maxseq'), :id, now(), 7, 3)");
        profile("ADPERF2", 1, "insert into istrackingsummary (trackingsummaryid, notifyid, period, pushcount) values (nextval('maxseq'), :id, now(), 9)");
        open("NOTIFY", id);
        String shown = http("GET", "/maximo/ui?show=performance", null);
        assertTrue(shown.contains("bean performance: row 0 of 1,") && shown.contains("PUSHCOUNT: 7\n") && shown.contains("COMMANDCOUNT: 3\n"), shown);
    }
}
