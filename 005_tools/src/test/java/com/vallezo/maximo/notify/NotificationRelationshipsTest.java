/*
 * Checks what a user notification reaches through its relationships, against a host that
 * StartedHost starts and a database seeded with plain SQL. The workflow test logs a device in
 * through the JSON web service and sends a WORKFLOW command for a seeded notification. The member
 * test deletes a profile member through the admin screen and waits for that member's notifications
 * and retrieval rows to go. The tests share one database for the whole class. Each uses its own
 * profile, user and asset names (WFPROF, DELPROF, H13…), so neither test sees the other's rows.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.StartedHost.DB;
import static com.vallezo.maximo.notify.StartedHost.SERVER;
import static com.vallezo.maximo.notify.StartedHost.openProfile;
import static com.vallezo.maximo.notify.StartedHost.post;
import static com.vallezo.maximo.notify.StartedHost.query;
import static com.vallezo.maximo.notify.StartedHost.sql;
import static com.vallezo.maximo.notify.StartedHost.ui;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What a user notification reaches through its relationships: its workflow assignment, its retrieval tracking. */
class NotificationRelationshipsTest {

    /**
     * Runs once before both tests. Every test here needs the host up before its SQL seeding, and
     * rows seeded by one test stay in the database while the other runs.
     */
    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
    }

    @Test
    void workflowCommandCompletesAssignment() throws Exception {
        // an active profile with the WORKFLOW command, its member's device, and an asset in a workflow
        // whose task is assigned to the member: a notification of it, as a licensed install holds them
        sql(SERVER + DB,
                "insert into isnotify (notifyid, notifynum, app, active) values (nextval('maxseq'), 'WFPROF', 'ASSET', 1)",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), notifyid, 'MAXADMIN', 1, 0 from isnotify where notifynum = 'WFPROF'",
                "insert into isdevice (deviceid, serialnum, name, os, active, profiles) values (nextval('maxseq'), 'H13-WF', 'wfdev', 'java', 1, '|WFPROF|')",
                "insert into isnotifycommandlink (notifycommandlinkid, notifyid, notifycommandid) select nextval('maxseq'), n.notifyid, c.notifycommandid"
                        + " from isnotify n, isnotifycommand c where n.notifynum = 'WFPROF' and c.name = 'WORKFLOW'",
                "insert into asset (assetuid, assetnum, siteid) values (nextval('maxseq'), 'H13WFA', 'BEDFORD')",
                "insert into wfprocess (wfprocessid, processname, processrev, objectname, active) values (nextval('maxseq'), 'H13APPR', 1, 'ASSET', 1)",
                "insert into wfnode (wfnodeid, processname, processrev, nodeid, nodetype, title) values (nextval('maxseq'), 'H13APPR', 1, 1, 'START', 'Start'),"
                        + " (nextval('maxseq'), 'H13APPR', 1, 2, 'TASK', 'Approve'), (nextval('maxseq'), 'H13APPR', 1, 3, 'STOP', 'Stop')",
                "insert into wftask (wftaskid, processname, processrev, nodeid) values (nextval('maxseq'), 'H13APPR', 1, 2)",
                "insert into wfaction (wfactionid, actionid, processname, processrev, ownernodeid, membernodeid, ispositive, instruction) values"
                        + " (nextval('maxseq'), 1, 'H13APPR', 1, 1, 2, 1, 'Go'), (nextval('maxseq'), 2, 'H13APPR', 1, 2, 3, 1, 'Approve'),"
                        + " (nextval('maxseq'), 3, 'H13APPR', 1, 2, 3, 0, 'Reject')",
                "insert into wfinstance (wfid, processname, processrev, ownertable, ownerid, active) select nextval('maxseq'), 'H13APPR', 1, 'ASSET', assetuid, 1 from asset where assetnum = 'H13WFA'",
                "insert into wfassignment (assignid, wfid, processname, processrev, nodeid, assigncode, assignstatus, ownertable, ownerid)"
                        + " select nextval('maxseq'), wfid, 'H13APPR', 1, 2, 'MAXADMIN', 'ACTIVE', 'ASSET', ownerid from wfinstance where processname = 'H13APPR'",
                "insert into isusernotification (usernotificationid, userid, notifyid, objectname, recordid, active) select nextval('maxseq'), 'MAXADMIN', notifyid, 'ASSET',"
                        + " (select assetuid from asset where assetnum = 'H13WFA'), 1 from isnotify where notifynum = 'WFPROF'");
        // The device name, serial number and OS must match the seeded isdevice row. The extras XML
        // names WFPROF, the profile listed in that device's profiles column.
        String login = json("login", "{\"userName\": \"maxadmin\", \"password\": \"maxadmin\","
                + " \"deviceName\": \"wfdev\", \"deviceSerialNumber\": \"H13-WF\", \"deviceOS\": \"java\", \"compressionSupported\": false, \"extras\":"
                + " \"<extras xmlns=\\\"http://www.vallezo.com/maximo/notify\\\"><notification>WFPROF</notification><langCode>EN</langCode></extras>\"}");
        // With (?s) the pattern spans line breaks and keeps only the sessionid text. If the reply
        // has no sessionid element, replaceAll leaves it unchanged, and the whole reply would be
        // sent as the session key.
        String session = login.replaceAll("(?s).*<sessionid>([^<]+)</sessionid>.*", "$1");
        // The seeding inserts exactly one isusernotification row for WFPROF, so this id belongs to
        // the notification whose asset has the active assignment.
        String id = query("select usernotificationid from isusernotification n join isnotify p on p.notifyid = n.notifyid where p.notifynum = 'WFPROF'");
        // The id goes both in the notificationId field and inside the command XML. positiveAction
        // true is meant to pick the seeded positive action from task node 2 ('Approve' toward the
        // STOP node) rather than the negative 'Reject'.
        String done = json("executeCommand", "{\"notificationId\": " + id
                + ", \"sessionKey\": \"" + session + "\", \"profile\": \"WFPROF\", \"command\": \"WORKFLOW\", \"isCompressed\": false, \"commandXML\":"
                + " \"<command name=\\\"WORKFLOW\\\" xmlns=\\\"http://www.vallezo.com/maximo/notify\\\"><notificationId>" + id
                + "</notificationId><positiveAction>true</positiveAction></command>\"}");
        // The reply is passed as the failure message, so a refused command shows what the service
        // answered.
        assertTrue(done.startsWith("200"), done);
        assertEquals("COMPLETE", query("select assignstatus from wfassignment where processname = 'H13APPR'"));
    }

    @Test
    void removedMemberTakesNotificationsAndTheirRetrievalTracking() throws Exception {
        // H13USER is the only member of DELPROF. It has one notification (asset record 1) and one
        // retrieval tracking row pointing at that notification, so the final counts drop from 1 to
        // 0.
        sql(SERVER + DB,
                "insert into maxuser (userid, loginid, personid, status, maxuserid) values ('H13USER', 'h13user', 'MAXADMIN', 'ACTIVE', nextval('maxseq'))",
                "insert into isnotify (notifyid, notifynum, app, active) values (nextval('maxseq'), 'DELPROF', 'ASSET', 1)",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), notifyid, 'H13USER', 1, 0 from isnotify where notifynum = 'DELPROF'",
                "insert into isusernotification (usernotificationid, userid, notifyid, objectname, recordid, active)"
                        + " select nextval('maxseq'), 'H13USER', notifyid, 'ASSET', 1, 1 from isnotify where notifynum = 'DELPROF'",
                "insert into isretrievaltracking (retrievaltrackingid, usernotificationid, notifyid)"
                        + " select nextval('maxseq'), usernotificationid, notifyid from isusernotification where userid = 'H13USER'");
        openProfile("NOTIFYADM", "DELPROF");
        // Row 0 is the only row in the member table, since DELPROF has a single member.
        ui("action=select&control=user_table&rows=0");
        String deleted = ui("action=event&control=user_table&event=deleteusers");
        // The trailing newline in the expected prefix rules out a reply whose code only begins
        // with 1.
        assertTrue(deleted.startsWith("200 rc: 1\n"), deleted);
        String tracked = "select count(*) from isretrievaltracking where notifyid = (select notifyid from isnotify where notifynum = 'DELPROF')";
        // the related records go after the member's delete is committed, on the add-on's own threads
        for (int i = 0; i < 50 && !"0".equals(query(tracked)); i++) Thread.sleep(100);
        assertEquals("0", query("select count(*) from isusernotification where userid = 'H13USER'"));
        assertEquals("0", query(tracked));
    }

    /**
     * Posts the body as JSON to a method of the notify service, as a mobile client calls it. The
     * reply is whatever StartedHost.post returns, which the assertions read as starting with the
     * HTTP status.
     */
    private static String json(String method, String body) throws Exception {
        return post("/maximo/oslc/service/notify?lean=1&action=wsmethod:" + method, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }
}
