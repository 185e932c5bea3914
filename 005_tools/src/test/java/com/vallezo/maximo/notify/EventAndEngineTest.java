/*
 * Exercises what the add-on does on record saves and on server start. The change tests seed a
 * profile, open it and reset the caches through the admin UI so its listeners register, then edit
 * and save a record in the host's Assets app, and poll through eventually (up to 20 seconds for a
 * count above 0) for the queued or finished notification work. The start test creates a second
 * database and runs the server in child JVMs on it twice, then reads what the second start left
 * behind.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.CronTaskTest.eventually;
import static com.vallezo.maximo.notify.StartedHost.DB;
import static com.vallezo.maximo.notify.StartedHost.SERVER;
import static com.vallezo.maximo.notify.StartedHost.openProfile;
import static com.vallezo.maximo.notify.StartedHost.query;
import static com.vallezo.maximo.notify.StartedHost.sql;
import static com.vallezo.maximo.notify.StartedHost.ui;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the add-on does when records change (its event listeners) and when it starts (its engines). */
class EventAndEngineTest {

    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
    }

    @Test
    void startRegistersBuiltInCommands() throws Exception {
        // in the manifest's order, in the background
        assertTrue(eventually("select count(*) from isnotifycommand where name = 'PRINT_REPORT'"));
        // Waiting for PRINT_REPORT first means the count runs only after background registration
        // has reached it; exactly six of the listed commands must be active under the add-on's
        // commands package.
        assertEquals("6", query("select count(*) from isnotifycommand where active = 1 and classname like 'com.vallezo.maximo.notify.commands.%'"
                + " and name in ('ATTACHDOCUMENT', 'CHANGESTATUS', 'ECHO', 'PRINT_REPORT', 'SETVALUES', 'WORKFLOW')"));
    }

    @Test
    void changeOfTriggerRecordQueuesRefreshOfMembers() throws Exception {
        // an active profile on assets with a member, as a licensed install holds it, its query matching one asset
        sql(SERVER + DB, "insert into maxapps (app, maintbname, maxappsid) values ('H15CEVT', 'ASSET', nextval('maxseq'))",
                "insert into query (queryid, app, clausename, owner, clause, ispublic) values (nextval('maxseq'), 'H15CEVT', 'H15CQ', 'MAXADMIN', 'assetnum = ''H15C-EVT''', 1)",
                "insert into asset (assetuid, assetnum, description) values (nextval('maxseq'), 'H15C-EVT', 'A pump')",
                "insert into isnotify (notifyid, notifynum, app, clausename, active) values (nextval('maxseq'), 'H15CEVT', 'H15CEVT', 'H15CQ', 1)",
                "insert into isnotifyobject (notifyobjectid, notifyid, objectname, ismain, objorder) select nextval('maxseq'), notifyid, 'ASSET', 1, 1 from isnotify where notifynum = 'H15CEVT'",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), notifyid, 'MAXADMIN', 1, 0 from isnotify where notifynum = 'H15CEVT'");
        // The profile has a single member, so this returns one id.
        String member = query("select notifyuserid from isnotifyuser u join isnotify n on n.notifyid = u.notifyid where notifynum = 'H15CEVT'");
        // the admin resets the caches, so the profile's listeners register
        openProfile("NOTIFY", "H15CEVT");
        ui("action=event&event=resetcache&show=resetcache");
        // The first call shows the reset-cache dialog and the second confirms it; the confirm must
        // answer rc 1.
        assertTrue(ui("action=event&control=resetcache&event=dialogreset").startsWith("200 rc: 1"));
        // the host's user changes the asset in the host's Assets app
        ui("action=open&app=ASSET&id=" + query("select assetuid from asset where assetnum = 'H15C-EVT'"));
        ui("action=set&attr=DESCRIPTION&value=A changed pump");
        // The save must answer rc 1 followed by a newline, and this save is the change the
        // profile's listener reacts to.
        assertTrue(ui("action=event&event=SAVE").startsWith("200 rc: 1\n"));
        // the profile's users are expanded in the woken queue: the member's refresh is queued, or done
        assertTrue(eventually("select (select count(*) from isnotifyrefreshqueue where isuserrefresh = 1 and recordid = " + member
                + ") + (select count(*) from isusernotification u join asset a on a.assetuid = u.recordid where assetnum = 'H15C-EVT')"));
    }

    @Test
    void changeOfAlternateTriggerRecordNamedAfterASpaceNotifiesMembers() throws Exception {
        // an active profile on service requests with a member, its query matching one request, also triggered by assets: "SR, ASSET"
        sql(SERVER + DB, "insert into query (queryid, app, clausename, owner, clause, ispublic) values (nextval('maxseq'), 'SR', 'H15CALTQ', 'MAXADMIN', 'ticketid = ''H15CALT''', 1)",
                "insert into sr (ticketuid, ticketid, description) values (nextval('maxseq'), 'H15CALT', 'A leak')",
                "insert into asset (assetuid, assetnum, description) values (nextval('maxseq'), 'H15C-ALT', 'A valve')",
                "insert into isnotify (notifyid, notifynum, app, clausename, alttrigroot, active) values (nextval('maxseq'), 'H15CALT', 'SR', 'H15CALTQ', 'SR, ASSET', 1)",
                "insert into isnotifyobject (notifyobjectid, notifyid, objectname, ismain, objorder) select nextval('maxseq'), notifyid, 'SR', 1, 1 from isnotify where notifynum = 'H15CALT'",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), notifyid, 'MAXADMIN', 1, 0 from isnotify where notifynum = 'H15CALT'");
        openProfile("NOTIFY", "H15CALT");
        ui("action=event&event=resetcache&show=resetcache");
        assertTrue(ui("action=event&control=resetcache&event=dialogreset").startsWith("200 rc: 1"));
        // the host's user changes an asset: the member is notified of the request
        ui("action=open&app=ASSET&id=" + query("select assetuid from asset where assetnum = 'H15C-ALT'"));
        ui("action=set&attr=DESCRIPTION&value=A changed valve");
        assertTrue(ui("action=event&event=SAVE").startsWith("200 rc: 1\n"));
        // The notification sought is on the profile's own main record, SR H15CALT, not on the
        // asset that was changed.
        assertTrue(eventually("select count(*) from isusernotification u join isnotify n using (notifyid) join sr on sr.ticketuid = u.recordid"
                + " where notifynum = 'H15CALT' and userid = 'MAXADMIN' and ticketid = 'H15CALT'"));
    }

    @Test
    void changedContentUpdatesEveryMembersNotification() throws Exception {
        // an active profile on assets showing the description, seven members (more than a job's tries) with a notification of the asset each, as a licensed install holds them
        sql(SERVER + DB, "insert into query (queryid, app, clausename, owner, clause, ispublic) values (nextval('maxseq'), 'ASSET', 'H18Q', 'MAXADMIN', 'assetnum = ''H18-CNT''', 1)",
                "insert into asset (assetuid, assetnum, description) values (nextval('maxseq'), 'H18-CNT', 'A pump')",
                "insert into isnotify (notifyid, notifynum, app, clausename, active) values (nextval('maxseq'), 'H18CNT', 'ASSET', 'H18Q', 1)",
                "insert into isnotifyobject (notifyobjectid, notifyid, objectname, ismain, objorder) select nextval('maxseq'), notifyid, 'ASSET', 1, 1 from isnotify where notifynum = 'H18CNT'",
                "insert into isnotifyattribute (notifyattributeid, notifyobjectid, objectname, attributename, canedit) select nextval('maxseq'), notifyobjectid, 'ASSET', 'DESCRIPTION', 0"
                        + " from isnotifyobject join isnotify using (notifyid) where notifynum = 'H18CNT'",
                "insert into maxuser (userid, loginid, personid, status, password, maxuserid) select 'H18U' || u, 'h18u' || u, 'MAXADMIN', 'ACTIVE', 'x', nextval('maxseq') from generate_series(1, 7) u",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), notifyid, 'H18U' || u, 1, 0 from isnotify, generate_series(1, 7) u where notifynum = 'H18CNT'",
                "insert into isusernotification (usernotificationid, userid, notifyid, objectname, recordid, active, hash) select nextval('maxseq'), userid, notifyid, 'ASSET',"
                        + " (select assetuid from asset where assetnum = 'H18-CNT'), 1, 'H18OLD' from isnotifyuser join isnotify using (notifyid) where notifynum = 'H18CNT'");
        openProfile("NOTIFY", "H18CNT");
        ui("action=event&event=resetcache&show=resetcache");
        assertTrue(ui("action=event&control=resetcache&event=dialogreset").startsWith("200 rc: 1"));
        // the host's user changes the asset's description: each member's notification takes the new content
        ui("action=open&app=ASSET&id=" + query("select assetuid from asset where assetnum = 'H18-CNT'"));
        ui("action=set&attr=DESCRIPTION&value=A changed pump");
        assertTrue(ui("action=event&event=SAVE").startsWith("200 rc: 1\n"));
        // count(*) - 6 is above 0 only once all seven hashes differ from the seeded H18OLD: with
        // seven updated it gives 1, with six it gives 0.
        assertTrue(eventually("select count(*) - 6 from isusernotification join isnotify using (notifyid) where notifynum = 'H18CNT' and hash <> 'H18OLD'"));
    }

    @Test
    void startPurgesUnsupportedLanguagesAndPreloadsWhenAsked() throws Exception {
        // A database for this test alone, named after the shared one, dropped with force before
        // and after so open connections cannot block the drop.
        String db = DB + "_again";
        sql(SERVER + "postgres", "drop database if exists " + db + " with (force)", "create database " + db);
        try {
            startAndStop(db, null); // the first start creates the schema and installs the add-on
            // Fixed ids suffice in the new database. It gets a session in the language XX and one
            // in EN, ISINFPRELOAD set to Y, and a preload catalog on an active profile.
            sql(SERVER + db, "insert into issession (sessionid, sessionkey, langcode) values (1, 'H15CXX', 'XX'), (2, 'H15CEN', 'EN')",
                    "insert into maxvars (varname, varvalue) values ('ISINFPRELOAD', 'Y')",
                    "insert into isnotify (notifyid, notifynum, app, active) values (1, 'H15CPRE', 'ASSET', 1)",
                    "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy, revision, initialized, preload)"
                            + " values (1, 1, 'H15CPRECAT', 'ASSET', 'UNPARTITIONED', 'EVENT', 1, 1, 1)");
            String preloads = "select (select count(*) from iscatalogjobqueue where jobtype = 3 and catalogid = 1) + (select count(*) from iscatpreload where catalogid = 1)";
            // The second start is stopped as soon as a preload job or preload row exists, or after
            // 20 seconds.
            startAndStop(db, preloads);
            // After the second start the preload exists, only the EN session is left, and the
            // preload flag reads N.
            assertTrue(Long.parseLong(queryIn(db, preloads)) > 0);
            assertEquals("H15CEN", queryIn(db, "select string_agg(sessionkey, ',') from issession"));
            assertEquals("N", queryIn(db, "select varvalue from maxvars where varname = 'ISINFPRELOAD'"));
        } finally {
            sql(SERVER + "postgres", "drop database if exists " + db + " with (force)");
        }
    }

    /**
     * Starts the program in a JVM of its own on the database, as the README's start does; stops it once it listens and
     * the count query, if any, answers more than 0 (within 20 seconds).
     */
    private static void startAndStop(String db, String until) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            // Port 0 lets the system pick a free port; the socket is closed so the child can bind
            // that port.
            port = s.getLocalPort();
        }
        File log = File.createTempFile("h15c-start", ".log");
        // The child runs the test's own Java binary and class path with MXServer as main class,
        // taking the database URL and web port as system properties; its output and errors go to
        // one temp log.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "-Dmxe.db.url=" + SERVER + db, "-Dmxe.web.port=" + port, "psdi.server.MXServer").redirectErrorStream(true).redirectOutput(log).start();
        try {
            // Waits up to 600 × 100 ms, 60 seconds, for "listening" in the log, rereading the
            // whole file each time. Timing out is not an error; the wait just ends.
            for (int i = 0; i < 600 && !new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("listening"); i++) {
                Thread.sleep(100);
            }
            // With until null the loop never runs; otherwise it waits up to 100 × 200 ms, 20
            // seconds, for a count above 0.
            for (int i = 0; until != null && i < 100 && Long.parseLong(queryIn(db, until)) == 0; i++) {
                Thread.sleep(200);
            }
        } finally {
            // waitFor after destroy ensures the child has ended before the log is deleted and the
            // caller drops the database.
            p.destroy();
            p.waitFor();
            log.delete();
        }
    }

    private static String queryIn(String db, String sql) throws Exception {
        // Opens a fresh connection per call, as user postgres with an empty password, and returns
        // the first column of the first row, or null when there is no row.
        try (Connection c = DriverManager.getConnection(SERVER + db, "postgres", ""); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
