/*
 * Drives the add-on's scheduled tasks end to end against the started host. Each test seeds rows
 * over SQL, creates a task instance with its parameters through run, fires it with a POST to
 * /maximo/crontask, then checks the database. Queue processors act in the background, so checks on
 * queued or finished work poll through eventually and accept either a queue row or its result.
 * Every instance name starts with H15C, which lets the AfterAll step remove all instances and
 * parameters in one sweep, while the seeded business rows stay behind.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.StartedHost.DB;
import static com.vallezo.maximo.notify.StartedHost.SERVER;
import static com.vallezo.maximo.notify.StartedHost.http;
import static com.vallezo.maximo.notify.StartedHost.query;
import static com.vallezo.maximo.notify.StartedHost.sql;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vallezo.maximo.notify.util.InformerLiveUtil;

import psdi.security.UserInfo;
import psdi.server.CronTaskManager;
import psdi.server.MXServer;
import psdi.util.logging.MXLogger;

/** The add-on's cron tasks, each an instance of its own (H15C...) run once on request, or on its schedule. */
class CronTaskTest {

    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
    }

    @AfterAll
    static void dropInstances() throws Exception {
        // Only task instances and their parameters are removed, parameters first, both matched by
        // the H15C prefix; seeded assets, profiles, catalogs and queue rows remain in the
        // database.
        sql(SERVER + DB, "delete from crontaskparam where instancename like 'H15C%'", "delete from crontaskinstance where instancename like 'H15C%'");
    }

    /** Adds an instance of the task with the parameters ("name=value") and runs it once; the answer of /maximo/crontask. */
    static String run(String task, String instance, String... params) throws Exception {
        // The instance is inserted inactive (active 0) on a daily schedule, so only the POST below
        // runs it, as MAXADMIN; its id comes from the shared maxseq sequence.
        sql(SERVER + DB, "insert into crontaskinstance (crontaskname, instancename, schedule, runasuserid, active, crontaskinstanceid)"
                + " values ('" + task + "', '" + instance + "', '1d', 'MAXADMIN', 0, nextval('maxseq'))");
        for (String p : params) {
            // Splits at the first '=' only, so a value may itself hold '='. "Args= one two " gives
            // the name "Args" and the value " one two ", spaces kept. A parameter with no '='
            // leaves nv with one element, and nv[1] then throws ArrayIndexOutOfBoundsException.
            String[] nv = p.split("=", 2);
            // Positional insert: task, instance, parameter name and value must match the column
            // order of crontaskparam.
            sql(SERVER + DB, "insert into crontaskparam values ('" + task + "', '" + instance + "', '" + nv[0] + "', '" + nv[1] + "')");
        }
        // The answer is the status and body, e.g. "200 done\n" on success, or a text starting with
        // 500 and carrying the error message when the task fails.
        return http("POST", "/maximo/crontask", "crontaskname=" + task + "&instancename=" + instance);
    }

    /** Whether the count query answers more than 0 within 20 seconds (the queue processors work in the background). */
    static boolean eventually(String countSql) throws Exception {
        // 100 polls 200 ms apart make the 20 seconds. The query must return one integer, a count
        // or a sum of counts, for parseLong. Running out of polls returns false rather than
        // throwing, so the caller's assertTrue reports it.
        for (int i = 0; i < 100; i++) {
            if (Long.parseLong(query(countSql)) > 0) return true;
            Thread.sleep(200);
        }
        return false;
    }

    /** An active profile with one catalog on ASSET; the catalog's id. */
    static String catalog(String profile, String catalog, String more, String values) throws Exception {
        // more and values splice extra catalog columns and their values into the insert, so each
        // must start with a comma or both be empty. For example, ", preload, preloadthreshold"
        // with ", 1, 10" gives a preload catalog with threshold 10. The catalog is tied to its
        // profile by a select on notifynum, so a profile name used twice would insert one catalog
        // per match.
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, active) values (nextval('maxseq'), '" + profile + "', 'ASSET', 1)",
                "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy, revision, initialized" + more + ")"
                        + " select nextval('maxseq'), notifyid, '" + catalog + "', 'ASSET', 'UNPARTITIONED', 'EVENT', 1, 1" + values
                        + " from isnotify where notifynum = '" + profile + "'");
        // Looked up by name, so catalog names must be unique across the tests.
        return query("select catalogid from iscatalog where catalog = '" + catalog + "'");
    }

    @Test
    void preloadCronQueuesPreloadsOfChangedCatalogsOnly() throws Exception {
        // Both catalogs start with preload on, threshold 10 and revision 1; only the second gets
        // an existing preload row below.
        String changed = catalog("H15CPRE1", "H15CPRECAT1", ", preload, preloadthreshold", ", 1, 10");
        String upToDate = catalog("H15CPRE2", "H15CPRECAT2", ", preload, preloadthreshold", ", 1, 10");
        // the second has a preload and fewer new records than its threshold since
        sql(SERVER + DB, "insert into iscatpreload (catpreloadid, catalogid, revision, langcode, preloaduid, seqend)"
                + " values (nextval('maxseq'), " + upToDate + ", 1, 'EN', 'H15C-UID', 0)");
        assertEquals("200 done\n", run("INFCATPRELOAD", "H15CPRELOAD"));
        // Passes once either a preload job (jobtype 3) for the changed catalog is queued or its
        // preload row already exists, because the background processor may have taken the job by
        // then.
        assertTrue(eventually("select (select count(*) from iscatalogjobqueue where jobtype = 3 and catalogid = " + changed
                + ") + (select count(*) from iscatpreload where catalogid = " + changed + ")"));
        // The up-to-date catalog gets no job of any type, and string_agg shows that it still holds
        // only its seeded preload; a new one would add a second uid to the list.
        assertEquals("0", query("select count(*) from iscatalogjobqueue where catalogid = " + upToDate));
        assertEquals("H15C-UID", query("select string_agg(preloaduid, ',') from iscatpreload where catalogid = " + upToDate));
    }

    @Test
    void preloadCronGoesOnPastACatalogWithoutProfile() throws Exception {
        catalog("H15CPRE3", "H15CPRECAT3", ", preload, preloadthreshold", ", 1, 10");
        String profile = query("select notifyid from isnotify where notifynum = 'H15CPRE3'");
        // Turning generatesqlite on for the profile, and adding a catalog with no notifyid, gives
        // the task one catalog that it cannot tie to any profile.
        sql(SERVER + DB, "update isnotify set generatesqlite = 1 where notifyid = " + profile,
                "insert into iscatalog (catalogid, catalog, objectname, partitiontype, strategy, revision, initialized, preload, preloadthreshold)"
                        + " values (nextval('maxseq'), 'H15CORPHAN', 'ASSET', 'UNPARTITIONED', 'EVENT', 1, 1, 1, 10)");
        assertEquals("200 done\n", run("INFCATPRELOAD", "H15CPRELOADORPHAN"));
        // Proof that the run went on is the profile's own work: a jobtype 6 row carrying the
        // profile's notifyid in its catalogid column, or a DATABASE resource for the profile.
        assertTrue(eventually("select (select count(*) from iscatalogjobqueue where jobtype = 6 and catalogid = " + profile
                + ") + (select count(*) from isnotifyresource where resourcetype = 'DATABASE' and notifyid = " + profile + ")"));
    }

    @Test
    void updateTriggerFlipsFlagOfRecordsDueInItsWindow() throws Exception {
        // One record starts 12 hours ahead and one started 30 days ago; both begin with the flag
        // active at 1.
        sql(SERVER + DB, "insert into wfinstance (wfid, processname, processrev, active, startdate) values"
                + " (nextval('maxseq'), 'H15CSOON', 1, 1, now() + interval '12 hours'), (nextval('maxseq'), 'H15COLD', 1, 1, now() - interval '30 days')");
        String flags = "select string_agg(processname || ' ' || active, ', ' order by processname) from wfinstance where processname like 'H15C%'";
        // Reruns of the existing instance go straight to the POST, since run would insert the
        // instance a second time.
        String again = "crontaskname=INFCATUPDTRIGGER&instancename=H15CTRIG";
        // the window reaches back to the run before: the first run has none
        assertEquals("200 done\n", run("INFCATUPDTRIGGER", "H15CTRIG", "updateObject=WFINSTANCE", "triggerField=ACTIVE", "evalDateField=STARTDATE", "evalOffSet=1"));
        assertEquals("H15COLD 1, H15CSOON 1", query(flags));
        assertEquals("200 done\n", http("POST", "/maximo/crontask", again));
        // On the second run only the record starting 12 hours ahead, within the one-day offset,
        // has its flag turned to 0. The one 30 days back lies before the previous run and stays at
        // 1.
        assertEquals("H15COLD 1, H15CSOON 0", query(flags));
        // a trigger field that is no flag: nothing is changed
        sql(SERVER + DB, "update crontaskparam set value = 'PROCESSNAME' where instancename = 'H15CTRIG' and parameter = 'triggerField'");
        assertEquals("200 done\n", http("POST", "/maximo/crontask", again));
        assertEquals("H15COLD 1, H15CSOON 0", query(flags));
    }

    @Test
    void updateTriggerWindowReachesBackToARunWeeksAgo() throws Exception {
        sql(SERVER + DB, "insert into wfinstance (wfid, processname, processrev, active, startdate) values"
                + " (nextval('maxseq'), 'H15LSOON', 1, 1, now() + interval '12 hours'), (nextval('maxseq'), 'H15LBACK', 1, 1, now() - interval '35 days')");
        assertEquals("200 done\n", run("INFCATUPDTRIGGER", "H15CTRIGLONG", "updateObject=WFINSTANCE", "triggerField=ACTIVE", "evalDateField=STARTDATE", "evalOffSet=1"));
        // Setting lastrun 40 days back makes the window open before H15LBACK's start 35 days ago,
        // so the next run flips both records to 0.
        sql(SERVER + DB, "update crontaskinstance set lastrun = now() - interval '40 days' where instancename = 'H15CTRIGLONG'");
        assertEquals("200 done\n", http("POST", "/maximo/crontask", "crontaskname=INFCATUPDTRIGGER&instancename=H15CTRIGLONG"));
        assertEquals("H15LBACK 0, H15LSOON 0", query("select string_agg(processname || ' ' || active, ', ' order by processname) from wfinstance where processname like 'H15L%'"));
    }

    @Test
    void reconcileCronReconcilesNamedCatalogsOfProfile() throws Exception {
        // Empty more and values give a catalog without preload.
        String cat = catalog("H15CREC", "H15CRECCAT", "", "");
        sql(SERVER + DB, "insert into asset (assetuid, assetnum, description) values (nextval('maxseq'), 'H15C-REC', 'A pump')");
        String asset = query("select assetuid from asset where assetnum = 'H15C-REC'");
        // an unknown name is passed over
        assertEquals("200 done\n", run("INFCATRECONCILE", "H15CRECONCILE", "ProfileName=H15CREC", "CatalogNames=NOSUCH,H15CRECCAT"));
        // the reconciliation evaluates the catalog's records: the record is queued, or evaluated into the catalog
        assertTrue(eventually("select (select count(*) from iscatalogjobqueue where jobtype = 0 and catalogid = " + cat + " and recordid = " + asset
                + ") + (select count(*) from iscatalogdata where catalogid = " + cat + " and recordid = " + asset + ")"));
    }

    @Test
    void reloadCronQueuesRefreshOfNamedProfilesMembers() throws Exception {
        // The profile's app H15CREL has ASSET as its main table and a public query H15CQ that
        // matches only asset H15C-REL; the profile gets two active members, MAXADMIN and OUTSIDER.
        sql(SERVER + DB, "insert into maxapps (app, maintbname, maxappsid) values ('H15CREL', 'ASSET', nextval('maxseq'))",
                "insert into query (queryid, app, clausename, owner, clause, ispublic) values (nextval('maxseq'), 'H15CREL', 'H15CQ', 'MAXADMIN', 'assetnum = ''H15C-REL''', 1)",
                "insert into asset (assetuid, assetnum, description) values (nextval('maxseq'), 'H15C-REL', 'A valve')",
                "insert into isnotify (notifyid, notifynum, app, clausename, active) values (nextval('maxseq'), 'H15CREL', 'H15CREL', 'H15CQ', 1)",
                "insert into isnotifyobject (notifyobjectid, notifyid, objectname, ismain, objorder) select nextval('maxseq'), notifyid, 'ASSET', 1, 1 from isnotify where notifynum = 'H15CREL'",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), notifyid, u, 1, 0 from isnotify, (values ('MAXADMIN'), ('OUTSIDER')) v(u) where notifynum = 'H15CREL'");
        // max(notifyuserid) picks the one of the two members that drew the higher sequence number.
        String member = query("select max(notifyuserid) from isnotifyuser u join isnotify n on n.notifyid = u.notifyid where notifynum = 'H15CREL'");
        // an unknown name is passed over
        assertEquals("200 done\n", run("INFNOTIFYRELOAD", "H15CRELOAD", "NotificationNames=NOSUCH,H15CREL"));
        // the last member's refresh is queued, or done: a member has the asset's notification
        assertTrue(eventually("select (select count(*) from isnotifyrefreshqueue where isuserrefresh = 1 and recordid = " + member
                + ") + (select count(*) from isusernotification u join asset a on a.assetuid = u.recordid where assetnum = 'H15C-REL')"));
    }

    @Test
    void userNotificationPurgeDeletesOldInactiveOnly() throws Exception {
        // Three rows on either side of a cutoff: inactive at 91 days, active at 91 days, inactive
        // at 89 days.
        sql(SERVER + DB, "insert into isusernotification (usernotificationid, userid, objectname, active, lastupdate) values"
                + " (nextval('maxseq'), 'H15COLDOFF', 'ASSET', 0, now() - interval '91 days'), (nextval('maxseq'), 'H15COLDON', 'ASSET', 1, now() - interval '91 days'),"
                + " (nextval('maxseq'), 'H15CNEWOFF', 'ASSET', 0, now() - interval '89 days')");
        assertEquals("200 done\n", run("INFUSERNOTIFPURGE", "H15CUNPURGE"));
        // Only the inactive 91-day row is gone, which puts the task's age limit between 89 and 91
        // days.
        assertEquals("H15CNEWOFF,H15COLDON", query("select string_agg(userid, ',' order by userid) from isusernotification where userid like 'H15C%'"));
    }

    @Test
    void sessionPurgeDeletesExpiredSessionsAndTheirCatalogs() throws Exception {
        // One session expired a minute ago and one ends in an hour. Each gets a catalog row named
        // after its session key, so the catalog check can tell them apart.
        sql(SERVER + DB, "insert into issession (sessionid, sessionkey, expires) values (nextval('maxseq'), 'H15COLD', now() - interval '1 minute'),"
                        + " (nextval('maxseq'), 'H15CNEW', now() + interval '1 hour')",
                "insert into issessioncatalog (sessioncatalogid, sessionid, catalog) select nextval('maxseq'), sessionid, sessionkey from issession where sessionkey like 'H15C%'");
        assertEquals("200 done\n", run("INFSESSIONPURGE", "H15CSESSPURGE"));
        assertEquals("H15CNEW", query("select string_agg(sessionkey, ',') from issession where sessionkey like 'H15C%'"));
        assertEquals("H15CNEW", query("select string_agg(catalog, ',') from issessioncatalog where catalog like 'H15C%'"));
    }

    @Test
    void commandHistoryPurgeRunsOnItsSchedule() throws Exception {
        // All three rows are purge candidates by date except the 29-day one; the 31-day row with
        // inexecution 2 must survive too. The instance is active with a one-second schedule, so
        // the scheduler runs it with no POST.
        sql(SERVER + DB, "insert into iscommandhistory (commandhistoryid, guid, inexecution, executiondate) values"
                        + " (nextval('maxseq'), 'H15COK', 0, now() - interval '31 days'), (nextval('maxseq'), 'H15CFAILED', 2, now() - interval '31 days'),"
                        + " (nextval('maxseq'), 'H15CRECENT', 0, now() - interval '29 days')",
                "insert into crontaskinstance (crontaskname, instancename, schedule, active) values ('INFCMDHISTPURGE', 'H15CSCHEDULED', '1s,*,*,*,*,*,*,*,*,*', 1)");
        try {
            CronTaskManager.start(MXServer.getMXServer()); // as the start schedules the active instances
            // 1 - count(*) turns "row gone" into 1, because eventually waits for a value above 0.
            assertTrue(eventually("select 1 - count(*) from iscommandhistory where guid = 'H15COK'"));
            assertEquals("H15CFAILED,H15CRECENT", query("select string_agg(guid, ',' order by guid) from iscommandhistory where guid like 'H15C%'"));
        } finally {
            // The one-second instance is removed first, then the manager is started again, so it
            // schedules from the instances that remain.
            sql(SERVER + DB, "delete from crontaskinstance where instancename = 'H15CSCHEDULED'");
            CronTaskManager.start(MXServer.getMXServer());
        }
    }

    @Test
    void deviceCleanupResetsRegistrationsTooFarBehind() throws Exception {
        String cat = catalog("H15CDEV", "H15CDEVCAT", "", "");
        // Catalog data sits at sequences 10, 20 and 30. Three active Android devices on the
        // profile get their catalog positions from their serials: substr from position 7 of
        // 'H15C-D18' is '18', so they stand at 18, 19 and 20.
        sql(SERVER + DB, "insert into iscatalogdata (catalogdataid, catalogid, revision, recordid, langcode, mainrecord, sequence)"
                        + " select nextval('maxseq'), " + cat + ", 1, s, 'EN', 1, s from generate_series(10, 30, 10) s",
                "insert into isdevice (deviceid, serialnum, os, active, profiles) values (nextval('maxseq'), 'H15C-D18', 'Android', 1, '|H15CDEV|'),"
                        + " (nextval('maxseq'), 'H15C-D19', 'Android', 1, '|H15CDEV|'), (nextval('maxseq'), 'H15C-D20', 'Android', 1, '|H15CDEV|')",
                "insert into iscatalogdevice (catalogdeviceid, catalogid, revision, devicekey, langcode, sequence) select nextval('maxseq'), "
                        + cat + ", 1, deviceid, 'EN', cast(substr(serialnum, 7) as integer) from isdevice where serialnum like 'H15C-D%'");
        // no abandoned devices (resetting one saves a device, which the licence refuses here); a threshold of 2 for this
        // catalog only, after an override that does not parse
        assertEquals("200 done\n", run("INFDEVICECLEANUP", "H15CDEVCLEAN", "daysInactiveThreshold=-1", "catalogDeltaThreshold=1000000",
                "catalogDeltaOverride=H15CDEV:1;H15CDEV.H15CDEVCAT:2"));
        // The result fits a delta counted in catalog records past a device's sequence. Devices 18
        // and 19 trail by two (20 and 30) and reach the threshold of 2, so their rows go; device
        // 20 trails by one (30) and stays.
        assertEquals("20", query("select string_agg(sequence::text, ',') from iscatalogdevice where catalogid = " + cat));
    }

    @Test
    void monitorCleanupRemovesStaleProcessorsAndFreesTheirJobs() throws Exception {
        // Two processor states on one host, one last updated two hours ago and one now, each
        // holding a locked refresh-queue row under its thread name. notifyid -15 sets these queue
        // rows apart so the finally can delete them.
        sql(SERVER + DB, "insert into isqueueprocessorstate (host, mxname, name, category, lastupdated) values"
                        + " ('H15CHOST', 'H15CMX', 'H15COLD', 'NOTIFICATION.Q', now() - interval '2 hours'), ('H15CHOST', 'H15CMX', 'H15CNEW', 'NOTIFICATION.Q', now())",
                "insert into isnotifyrefreshqueue (notifyid, isuserexpand, active, locked, host, node, threadname) values"
                        + " (-15, 1, 1, 1, 'H15CHOST', 'H15CMX', 'H15COLD'), (-15, 1, 1, 1, 'H15CHOST', 'H15CMX', 'H15CNEW')");
        try {
            assertEquals("200 done\n", run("INFMONITORCLEANUP", "H15CMONCLEAN"));
            assertEquals("H15CNEW", query("select string_agg(name, ',') from isqueueprocessorstate where host = 'H15CHOST'"));
            // No queue row left on the host carries the stale processor's thread name; the live
            // one keeps its row.
            assertEquals("H15CNEW", query("select string_agg(threadname, ',') from isnotifyrefreshqueue where host = 'H15CHOST'"));
            // a unit it does not know stops the run
            String answer = run("INFMONITORCLEANUP", "H15CMONFORTNIGHT", "outdatednessUnit=FORTNIGHT");
            // The 500 answer names both the parameter and the rejected value.
            assertTrue(answer.startsWith("500") && answer.contains("Invalid argument for outdatednessUnit: FORTNIGHT"), answer);
        } finally {
            sql(SERVER + DB, "delete from isqueueprocessorstate where host = 'H15CHOST'", "delete from isnotifyrefreshqueue where notifyid = -15");
        }
    }

    /** A live utility, as an extension jar would bring one. */
    public static class Util implements InformerLiveUtil {
        /**
         * Static and volatile, so the test thread sees the value written during the task's run in
         * the host.
         */
        static volatile String ran;

        @Override
        public String invoke(MXLogger logger, UserInfo userInfo, String argString) {
            // Joins the running user and the argument string with one space, e.g. "MAXADMIN" and
            // "one two" give "MAXADMIN one two".
            ran = userInfo.getUserName() + " " + argString;
            return ran;
        }

        @Override
        public String getDescription() {
            return "H15C";
        }

        @Override
        public String getDefaultParams() {
            return "";
        }
    }

    @Test
    void liveUtilCronRunsTheNamedUtilityWithItsArguments() throws Exception {
        assertEquals("200 done\n", run("INFLIVEUTIL", "H15CLIVE", "ClassName=" + Util.class.getName(), "Args= one two "));
        // The padded " one two " arrives trimmed, as the single spaces in the expected text show.
        assertEquals("MAXADMIN one two", Util.ran);
        String answer = run("INFLIVEUTIL", "H15CLIVENONE", "ClassName=com.example.NoSuchUtil");
        // A class name that cannot be found ends the run with a 500 that names the class.
        assertTrue(answer.startsWith("500") && answer.contains("com.example.NoSuchUtil"), answer);
    }

    @Test
    void deprecatedCronsOnlyReportThatTheyAre() throws Exception {
        // Each retired task name answers 500 with the deprecation text, under its own
        // H15C-prefixed instance.
        for (String task : new String[]{"INFCATPURGE", "INFCATUPDEXPIRY", "INFAPNSFEEDBACK"}) {
            String answer = run(task, "H15C" + task);
            assertTrue(answer.startsWith("500") && answer.contains("CronTask is deprecated"), answer);
        }
    }
}
