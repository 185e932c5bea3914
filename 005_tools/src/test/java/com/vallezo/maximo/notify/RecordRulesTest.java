package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.StartedHost.DB;
import static com.vallezo.maximo.notify.StartedHost.SERVER;
import static com.vallezo.maximo.notify.StartedHost.base;
import static com.vallezo.maximo.notify.StartedHost.extras;
import static com.vallezo.maximo.notify.StartedHost.http;
import static com.vallezo.maximo.notify.StartedHost.openProfile;
import static com.vallezo.maximo.notify.StartedHost.query;
import static com.vallezo.maximo.notify.StartedHost.soap;
import static com.vallezo.maximo.notify.StartedHost.sql;
import static com.vallezo.maximo.notify.StartedHost.ui;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vallezo.maximo.notify.selftest.MeaWebSelfTestDriver;
import com.vallezo.maximo.notify.xml.NotificationSession;

/** The rules of the add-on's records as the host runs them: questions, lists, relationships, revisions, registrations, cron runs. */
class RecordRulesTest {
    private static final String PROFILE = "(select notifyid from isnotify where notifynum = 'H12RR')";

    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
        sql(SERVER + DB, "insert into query (queryid, app, clausename, owner, clause, ispublic) values (nextval('maxseq'), 'ASSET', 'H12Q', 'MAXADMIN', '1=1', 1)",
                "insert into isnotify (notifyid, notifynum, app, clausename, active) values (nextval('maxseq'), 'H12RR', 'ASSET', 'H12Q', 0)");
    }

    @Test
    void wipeAnsweredNoLeavesDeviceUnwiped() throws Exception {
        sql(SERVER + DB, "insert into isdevice (deviceid, serialnum, name, os, active, profiles) values (nextval('maxseq'), 'H12WIPE', 'h12', 'Java', 1, '|H12RR|')");
        openProfile("NOTIFYADM", "H12RR");
        assertTrue(ui("action=set&control=devices&attr=WIPE&value=Y").contains("question: fldwipe.action()"));
        assertTrue(ui("action=answer&answer=no&show=devices").contains("WIPE: N\n"));
    }

    @Test
    void clientReadsDomainOfHostStatus() throws Exception {
        sql(SERVER + DB, "insert into asset (assetuid, assetnum, status) values (nextval('maxseq'), 'H12DOM', 'OPERATING')");
        MeaWebSelfTestDriver client = new MeaWebSelfTestDriver(base + "/meaweb/services/NOTIFY", false, true);
        NotificationSession s = client.login("maxadmin", "maxadmin", extras("TRYPROF"));
        String values = soap("getDomainValues", "<objectName>ASSET</objectName><uniqueId>" + query("select assetuid from asset where assetnum = 'H12DOM'")
                + "</uniqueId><listName>STATUS</listName><offset>0</offset><count>10</count><sessionKey>" + s.getSessionId() + "</sessionKey>");
        assertTrue(values.contains("&lt;value&gt;OPERATING&lt;/value&gt;") && values.contains("&lt;value&gt;DECOMMISSIONED&lt;/value&gt;"), values);
        client.logout(s);
        sql(SERVER + DB, "delete from asset where assetnum = 'H12DOM'");
    }

    @Test
    void groupMemberTakesTheUserGivenLast() throws Exception {
        sql(SERVER + DB, "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), " + PROFILE + ", u, 1, 0 from (values ('MAXADMIN'), ('OUTSIDER')) v(u)",
                "insert into isnotifygroup (notifygroupid, notifyid, groupname) select nextval('maxseq'), " + PROFILE + ", 'H12RRG'");
        openProfile("NOTIFYADM", "H12RR");
        ui("action=event&control=1375850140566&event=addrow");
        ui("action=set&control=1375850140566&attr=RELATEDUSERID&value=MAXADMIN");
        ui("action=set&control=1375850140566&attr=RELATEDUSERID&value=OUTSIDER");
        ui("action=event&event=SAVE");
        assertEquals("OUTSIDER", query("select u.userid from isnotifygroupuser g join isnotifyuser u on u.notifyuserid = g.notifyuserid where u.notifyid = " + PROFILE));
    }

    @Test
    void queueMonitorShowsFailedJobs() throws Exception {
        sql(SERVER + DB, "insert into iscatalogjobqueue (jobtype, proctype, jobstatus, catalogid, revision, lasterrormsg) values (4, 1, 3, -12, 1, 'H12 failed')");
        openProfile("NOTIFYADM", "H12RR");
        String shown = ui("action=event&control=catalogqueuedetailmonitor&event=refresh&show=catalogqueuedetailmonitor");
        assertTrue(shown.startsWith("200 rc: 1\n") && !shown.contains(" of 0,"), shown);
        sql(SERVER + DB, "delete from iscatalogjobqueue where catalogid = -12");
    }

    @Test
    void catalogRegistrationOfDeviceIsKept() throws Exception {
        sql(SERVER + DB, "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy, revision, initialized)"
                + " select nextval('maxseq'), notifyid, 'H12REG', 'ASSET', 'UNPARTITIONED', 'EVENT', 1, 1 from isnotify where notifynum = 'TRYPROF'");
        MeaWebSelfTestDriver client = new MeaWebSelfTestDriver(base + "/meaweb/services/NOTIFY", false, true);
        NotificationSession s = client.login("maxadmin", "maxadmin", extras("TRYPROF"));
        String first = soap("getCatalogForLanguage", catalogRequest(s, "-1")).replaceAll("(?s).*deviceid=\"(\\d+)\".*", "$1");
        assertNotNull(query("select catalogdeviceid from iscatalogdevice where catalogdeviceid = " + first));
        assertTrue(soap("getCatalogForLanguage", catalogRequest(s, first)).contains("deviceid=\"" + first + "\""));
        client.logout(s);
        sql(SERVER + DB, "delete from iscatalogdevice where catalogid = (select catalogid from iscatalog where catalog = 'H12REG')",
                "delete from iscatalog where catalog = 'H12REG'");
    }

    @Test
    void newChildCatalogGetsRevision() throws Exception {
        sql(SERVER + DB, "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy, revision, initialized)"
                + " select nextval('maxseq'), " + PROFILE + ", 'H12PAR', 'ASSET', 'UNPARTITIONED', 'EVENT', 1, 0");
        openProfile("NOTIFY", "H12RR");
        ui("action=event&control=1322004814515&event=addrow");
        ui("action=set&control=1322004814515&attr=CATALOG&value=H12CHILD&attr=WHERECLAUSE&value=status='OPERATING'");
        assertTrue(ui("action=event&event=SAVE").startsWith("200 rc: 1\n"));
        assertEquals("1", query("select revision from iscatalog where catalog = 'H12CHILD'"));
        // the child keeps its parent's preload setting, here off
        assertEquals("0", query("select preload from iscatalog where catalog = 'H12CHILD'"));
    }

    @Test
    void statsSummaryCoversDaysSinceLastRun() throws Exception {
        sql(SERVER + DB, "update crontaskinstance set lastrun = now() - interval '4 days' where instancename = 'INFSTATSSUMMARY01'");
        http("POST", "/maximo/crontask", "crontaskname=INFSTATSSUMMARY&instancename=INFSTATSSUMMARY01");
        assertEquals("4", query("select count(distinct period) from istrackingsummary where notifyid = " + PROFILE));
    }

    private static String catalogRequest(NotificationSession s, String deviceId) {
        return "<sessionKey>" + s.getSessionId() + "</sessionKey><profile>TRYPROF</profile><catalogName>H12REG</catalogName><deviceId>" + deviceId
                + "</deviceId><count>10</count><sequence>0</sequence><langCode>EN</langCode>";
    }

}
