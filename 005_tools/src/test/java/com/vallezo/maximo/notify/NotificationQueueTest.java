/*
 * Drives the notification queue end to end against the running host. A profile is seeded in the
 * database and activated through the host's UI. A save or a workflow step in a host app must then
 * produce a user notification, which a mobile client reads over the JSON front. login and call
 * wrap that front, so device sessions and web methods follow a client's path. The tests cover a
 * woken listener, a child object's attributes, a workflow handoff between assignees, and a failing
 * refresh job under the thread processor.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.StartedHost.DB;
import static com.vallezo.maximo.notify.StartedHost.SERVER;
import static com.vallezo.maximo.notify.StartedHost.openProfile;
import static com.vallezo.maximo.notify.StartedHost.post;
import static com.vallezo.maximo.notify.StartedHost.query;
import static com.vallezo.maximo.notify.StartedHost.sql;
import static com.vallezo.maximo.notify.StartedHost.ui;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vallezo.maximo.notify.queue.notification.BulkByThreadNotificationJobQueueProcessor;

/** The notification queue: a record saved in the host reaches the members of a profile on its object. */
class NotificationQueueTest {

    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
    }

    /** Logs in over the JSON front with a device of its own, as a mobile client; answers the session key. */
    static String login(String profile, String serial) throws Exception {
        // The extras XML has its double quotes escaped so it can sit inside a JSON string value;
        // the device name and the serial share one value.
        String answer = call("login", "{\"userName\":\"maxadmin\",\"password\":\"maxadmin\",\"deviceName\":\"" + serial
                + "\",\"deviceSerialNumber\":\"" + serial + "\",\"deviceOS\":\"Java\",\"compressionSupported\":false,\"extras\":\""
                + StartedHost.extras(profile).replace("\"", "\\\"") + "\"}");
        // [^<]+ stops at the first closing tag; a reply with no sessionid element is returned
        // unchanged.
        return answer.replaceAll("(?s).*<sessionid>([^<]+)</sessionid>.*", "$1");
    }

    /** A web method of NOTIFY over the JSON front, as the client sends it; answers the body with its quotes unescaped. */
    static String call(String method, String json) throws Exception {
        // Every method goes to one endpoint, with its name in the wsmethod action; the escaped
        // quotes and newlines of the reply are turned back so callers can match XML such as
        // <notificationname> directly.
        return post("/maximo/oslc/service/notify?lean=1&action=wsmethod:" + method, "application/json", json.getBytes(StandardCharsets.UTF_8))
                .substring(4).replace("\\\"", "\"").replace("\\n", "\n");
    }

    /**
     * The profile is inserted inactive, and its clause H11QUEUE matches assetnum like 'H11Q%', so
     * the later save of H11Q1 falls inside its query once the ACTIVATE event has turned it on.
     */
    @Test
    void savedRecordReachesMemberAndWakesListener() throws Exception {
        // a profile on ASSET with its object, attributes, member and the member's device, as a licensed install holds them
        sql(SERVER + DB, "insert into query (queryid, app, clausename, owner, clause, ispublic) values (nextval('maxseq'), 'ASSET', 'H11QUEUE', 'MAXADMIN', 'assetnum like ''H11Q%''', 1)",
                "insert into isnotify (notifyid, notifynum, app, clausename, active, revision) values (nextval('maxseq'), 'H11QUEUE', 'ASSET', 'H11QUEUE', 0, 1)",
                "insert into isnotifyobject (notifyobjectid, notifyid, objectname, ismain, objorder) select nextval('maxseq'), notifyid, 'ASSET', 1, 1 from isnotify where notifynum = 'H11QUEUE'",
                "insert into isnotifyattribute (notifyattributeid, notifyobjectid, objectname, attributename, canedit) select nextval('maxseq'), notifyobjectid, 'ASSET', 'ASSETNUM', 0"
                        + " from isnotifyobject join isnotify using (notifyid) where notifynum = 'H11QUEUE'",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), notifyid, 'MAXADMIN', 1, 0 from isnotify where notifynum = 'H11QUEUE'",
                "insert into isdevice (deviceid, serialnum, name, os, active, profiles, loglevel, currentloglevel) values (nextval('maxseq'), 'H11-QDEV', 'H11-QDEV', 'Java', 1, '|H11QUEUE|', 'INFO', 'INFO')");
        openProfile("NOTIFY", "H11QUEUE");
        assertTrue(ui("action=event&event=ACTIVATE").startsWith("200 rc: 1"));
        // The device session is opened before the listener starts, because the listener call needs
        // its key.
        String key = login("H11QUEUE", "H11-QDEV");
        // registerListener runs on another thread with a 120-second timeout, so the test can save
        // the asset while that call is still outstanding; the lambda rewraps checked exceptions
        // because a Supplier cannot throw them.
        CompletableFuture<String> listener = CompletableFuture.supplyAsync(() -> {
            try {
                return call("registerListener", "{\"sessionKey\":\"" + key + "\",\"sequence\":0,\"profiles\":[\"H11QUEUE\"],\"timeout\":120,\"refreshOnly\":false}");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Gives the listener a second to register before the save, so the save does not come
        // before the registration.
        Thread.sleep(1000);
        // the host's user saves a new asset that matches the profile's query in the host's Assets app
        ui("action=open&app=ASSET");
        ui("action=event&event=INSERT");
        ui("action=set&attr=ASSETNUM&value=H11Q1");
        assertTrue(ui("action=event&event=SAVE").startsWith("200 rc: 1\n"));
        // Bounded by the same 120 seconds as the listener's timeout; if the result is not ready by
        // then, get throws a TimeoutException and the test fails.
        String woken = listener.get(120, TimeUnit.SECONDS);
        assertTrue(woken.contains("<notificationname>H11QUEUE</notificationname>"), woken);
        // The id is read from the table so that the two follow-up calls can check that the client
        // sees this same row.
        String id = query("select usernotificationid from isusernotification un join isnotify n using (notifyid) where notifynum = 'H11QUEUE' and userid = 'MAXADMIN'");
        assertNotNull(id);
        // getNotificationIds and getNotification take sessionId in their JSON, where
        // registerListener took sessionKey.
        assertTrue(call("getNotificationIds", "{\"notificationName\":\"H11QUEUE\",\"sessionId\":\"" + key + "\"}").contains("<notificationid>" + id + "</notificationid>"));
        assertTrue(call("getNotification", "{\"notificationId\":" + id + ",\"sessionId\":\"" + key + "\"}").contains(">H11Q1</attribute>"));
    }

    /**
     * ASSETUSERCUST hangs under ASSET by the relationship of the same name. The values list gives
     * each object its ismain, objorder, relationship and parent, and the case expression gives
     * ASSET the ASSETNUM attribute and the child PERSONID. The asset and its user row exist before
     * activation.
     */
    @Test
    void childObjectOfProfileReachesNotification() throws Exception {
        // a profile on ASSET whose second object, the asset's users, hangs under it by a relationship; an asset with a user
        sql(SERVER + DB, "insert into query (queryid, app, clausename, owner, clause, ispublic) values (nextval('maxseq'), 'ASSET', 'H21KIDS', 'MAXADMIN', 'assetnum = ''H21KID''', 1)",
                "insert into isnotify (notifyid, notifynum, app, clausename, active, revision) values (nextval('maxseq'), 'H21KIDS', 'ASSET', 'H21KIDS', 0, 1)",
                "insert into isnotifyobject (notifyobjectid, notifyid, objectname, ismain, objorder, relationship, parent) select nextval('maxseq'), notifyid, o, m, r, l, p"
                        + " from isnotify, (values ('ASSET', 1, 1, null, null), ('ASSETUSERCUST', 0, 2, 'ASSETUSERCUST', 'ASSET')) v(o, m, r, l, p) where notifynum = 'H21KIDS'",
                "insert into isnotifyattribute (notifyattributeid, notifyobjectid, objectname, attributename, canedit) select nextval('maxseq'), notifyobjectid, objectname,"
                        + " case objectname when 'ASSET' then 'ASSETNUM' else 'PERSONID' end, 0 from isnotifyobject join isnotify using (notifyid) where notifynum = 'H21KIDS'",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), notifyid, 'MAXADMIN', 1, 0 from isnotify where notifynum = 'H21KIDS'",
                "insert into isdevice (deviceid, serialnum, name, os, active, profiles) values (nextval('maxseq'), 'H21-KDEV', 'H21-KDEV', 'Java', 1, '|H21KIDS|')",
                "insert into asset (assetuid, assetnum, siteid) values (nextval('maxseq'), 'H21KID', 'BEDFORD')",
                "insert into assetusercust (assetusercustid, assetnum, siteid, personid, isuser) values (nextval('maxseq'), 'H21KID', 'BEDFORD', 'H21USER', 1)");
        openProfile("NOTIFY", "H21KIDS");
        assertTrue(ui("action=event&event=ACTIVATE").startsWith("200 rc: 1"));
        // Opens the existing asset by its assetuid; the description change and the save are what
        // must lead to a notification for the profile.
        ui("action=open&app=ASSET&id=" + query("select assetuid from asset where assetnum = 'H21KID'"));
        ui("action=set&attr=DESCRIPTION&value=Pump");
        assertTrue(ui("action=event&event=SAVE").startsWith("200 rc: 1\n"));
        // The id is taken through MobileFixture.await instead of a single query, since the row
        // only appears after the save.
        String id = MobileFixture.await("select usernotificationid from isusernotification join isnotify using (notifyid) where notifynum = 'H21KIDS'");
        // A fresh device login supplies the session; the content must carry the child's PERSONID
        // as a read-only attribute, in line with canedit 0.
        String content = call("getNotification", "{\"notificationId\":" + id + ",\"sessionId\":\"" + login("H21KIDS", "H21-KDEV") + "\"}");
        assertTrue(content.contains("<attribute name=\"personid\" readonly=\"true\">H21USER</attribute>"), content);
    }

    /**
     * The process runs START, Triage, Fix, STOP: action 1 leads to Triage, its positive action 2
     * to Fix, its negative action 3 to Stop, and Fix's action 4 to Stop. Triage has no assigncode,
     * while Fix is assigned to H21NEXT.
     */
    @Test
    void workflowRoutingReachesEachAssignee() throws Exception {
        // a process on service requests of two tasks, the second for H21NEXT; a profile on it triggered by the
        // assignments, with members MAXADMIN and H21NEXT, the WORKFLOW command (the start registers it in the
        // background) and MAXADMIN's device; a request
        assertNotNull(MobileFixture.await("select 1 from isnotifycommand where name = 'WORKFLOW'"));
        sql(SERVER + DB, "insert into maxuser (userid, loginid, personid, status, maxuserid) values ('H21NEXT', 'h21next', 'H21NEXT', 'ACTIVE', nextval('maxseq'))",
                "insert into wfprocess (wfprocessid, processname, processrev, objectname, active) values (nextval('maxseq'), 'H21FLOW', 1, 'SR', 1)",
                "insert into wfnode (wfnodeid, processname, processrev, nodeid, nodetype, title) values (nextval('maxseq'), 'H21FLOW', 1, 1, 'START', 'Start'),"
                        + " (nextval('maxseq'), 'H21FLOW', 1, 2, 'TASK', 'Triage'), (nextval('maxseq'), 'H21FLOW', 1, 3, 'TASK', 'Fix'), (nextval('maxseq'), 'H21FLOW', 1, 4, 'STOP', 'Stop')",
                "insert into wftask (wftaskid, processname, processrev, nodeid, assigncode) values (nextval('maxseq'), 'H21FLOW', 1, 2, null), (nextval('maxseq'), 'H21FLOW', 1, 3, 'H21NEXT')",
                "insert into wfaction (wfactionid, actionid, processname, processrev, ownernodeid, membernodeid, ispositive) values (nextval('maxseq'), 1, 'H21FLOW', 1, 1, 2, 1),"
                        + " (nextval('maxseq'), 2, 'H21FLOW', 1, 2, 3, 1), (nextval('maxseq'), 3, 'H21FLOW', 1, 2, 4, 0), (nextval('maxseq'), 4, 'H21FLOW', 1, 3, 4, 1)",
                "insert into isnotify (notifyid, notifynum, app, processname, alttrigroot, active, revision) values (nextval('maxseq'), 'H21FLOW', 'SR', 'H21FLOW', 'WFASSIGNMENT', 0, 1)",
                "insert into isnotifyobject (notifyobjectid, notifyid, objectname, ismain, objorder) select nextval('maxseq'), notifyid, 'SR', 1, 1 from isnotify where notifynum = 'H21FLOW'",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), notifyid, u, 1, 0"
                        + " from isnotify, (values ('MAXADMIN'), ('H21NEXT')) v(u) where notifynum = 'H21FLOW'",
                "insert into isnotifycommandlink (notifycommandlinkid, notifyid, notifycommandid) select nextval('maxseq'), n.notifyid, c.notifycommandid"
                        + " from isnotify n, isnotifycommand c where n.notifynum = 'H21FLOW' and c.name = 'WORKFLOW'",
                "insert into isdevice (deviceid, serialnum, name, os, active, profiles) values (nextval('maxseq'), 'H21-FDEV', 'H21-FDEV', 'Java', 1, '|H21FLOW|')",
                "insert into sr (ticketuid, ticketid, description) values (nextval('maxseq'), 'H21SR', 'Leak')");
        openProfile("NOTIFY", "H21FLOW");
        assertTrue(ui("action=event&event=ACTIVATE").startsWith("200 rc: 1"));
        // the host's user routes the request into the process in the host's Service Requests app: the first task is theirs
        ui("action=open&app=SR&id=" + query("select ticketuid from sr where ticketid = 'H21SR'"));
        // Sets the process name on the INITIATEWORKFLOW control before the control's execute event
        // starts the route.
        ui("action=set&control=INITIATEWORKFLOW&attr=PROCESSNAME&value=H21FLOW");
        assertTrue(ui("action=event&control=INITIATEWORKFLOW&event=execute").startsWith("200 rc: 1\n"));
        // Base query for active H21FLOW notifications; each use appends a quoted userid.
        String active = "select usernotificationid from isusernotification un join isnotify n using (notifyid) where notifynum = 'H21FLOW' and un.active = 1 and userid = ";
        String id = MobileFixture.await(active + "'MAXADMIN'");
        assertNotNull(id);
        // MAXADMIN completes the task from the device: the notification moves on to H21NEXT
        String done = call("executeCommand", "{\"notificationId\":" + id + ",\"sessionKey\":\"" + login("H21FLOW", "H21-FDEV")
                + "\",\"profile\":\"H21FLOW\",\"command\":\"WORKFLOW\",\"isCompressed\":false,\"commandXML\":\"<command name=\\\"WORKFLOW\\\""
                + " xmlns=\\\"http://www.vallezo.com/maximo/notify\\\"><notificationId>" + id + "</notificationId><positiveAction>true</positiveAction></command>\"}");
        // A positiveAction of true on Triage takes action 2 to Fix, which is assigned to H21NEXT,
        // and the next await checks that outcome.
        assertTrue(done.startsWith("{\"return\""), done);
        assertNotNull(MobileFixture.await(active + "'H21NEXT'"));
        // select 1 where not exists returns a row only once MAXADMIN has no active H21FLOW
        // notification left, so awaiting it checks that the handoff removed the first assignee's
        // notification.
        assertNotNull(MobileFixture.await("select 1 where not exists (" + active + "'MAXADMIN')"));
    }

    @Test
    void failingJobGoesIntoErrorUnderThreadProcessor() throws Exception {
        // Set before the first reset so that the woken queue runs under this processor; the
        // finally clears the property and resets again.
        System.setProperty("informer.notification.queue.QueueProcessor", BulkByThreadNotificationJobQueueProcessor.class.getName());
        try {
            // the administrator's reset of failed jobs wakes the queue, under the processor now configured
            openProfile("NOTIFYADM", "TRYPROF");
            assertTrue(ui("action=event&control=queuemonitor&event=reseterror").startsWith("200 rc: 1"));
            // a record job without its record fails each time it is run
            sql(SERVER + DB, "insert into isnotifyrefreshqueue (notifyid, isuserexpand, isuserrefresh) values (-21, 0, 0)");
            // This second reset comes after the failing job row exists and is what sets that job
            // running.
            ui("action=event&control=queuemonitor&event=reseterror");
            assertEquals("6", MobileFixture.await("select errorcount from isnotifyrefreshqueue where notifyid = -21 and inerror = 1"));
        } finally {
            // Removes the job row even when an assertion fails, so no failing job stays in the
            // queue for later tests.
            sql(SERVER + DB, "delete from isnotifyrefreshqueue where notifyid = -21");
            System.clearProperty("informer.notification.queue.QueueProcessor");
            // A last reset wakes the queue once more with the processor property cleared.
            ui("action=event&control=queuemonitor&event=reseterror");
        }
    }
}
