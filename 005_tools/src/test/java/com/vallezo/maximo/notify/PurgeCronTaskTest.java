/*
 * Runs each purge as the cron front runs it, then checks which seeded rows survive. Each test
 * seeds rows whose text starts with H11 and posts the task name to /maximo/crontask. The test then
 * lists what is left through the left helper. Every seeded pair straddles the cutoff, for example
 * 8 and 6 days, so exactly one row should remain. The last test instead drives the session
 * history's delete all on the admin screen, answers its confirmation question, and checks that
 * only the selected member's history on this profile is gone.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.StartedHost.DB;
import static com.vallezo.maximo.notify.StartedHost.SERVER;
import static com.vallezo.maximo.notify.StartedHost.http;
import static com.vallezo.maximo.notify.StartedHost.openProfile;
import static com.vallezo.maximo.notify.StartedHost.query;
import static com.vallezo.maximo.notify.StartedHost.sql;
import static com.vallezo.maximo.notify.StartedHost.ui;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The purges of the add-on's data, run once as the cron front runs them, and the session history's delete all. */
class PurgeCronTaskTest {

    /**
     * H11PURGE with MAXADMIN as its member is shared. The catalog, notification and session
     * history tests all attach their rows to it.
     */
    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
        // a profile of these tests with its member, as a licensed install holds them
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app) values (nextval('maxseq'), 'H11PURGE', 'ASSET')",
                "insert into isnotifyuser (notifyuserid, notifyid, userid) select nextval('maxseq'), notifyid, 'MAXADMIN' from isnotify where notifynum = 'H11PURGE'");
    }

    private static void run(String cron) throws Exception {
        // The instance name is the task name plus "01", for example INFFILEPURGE01. The reply must
        // be exactly "200 done" and a newline.
        assertEquals("200 done\n", http("POST", "/maximo/crontask", "crontaskname=" + cron + "&instancename=" + cron + "01"));
    }

    /** The values of the column left in the table among those a test named with the prefix. */
    private static String left(String table, String column, String prefix) throws Exception {
        // Returns a comma-separated list in column order. For rows H11OLD and H11NEW it gives
        // "H11NEW,H11OLD". When no row matches, string_agg gives null, which one test asserts
        // directly.
        return query("select string_agg(" + column + ", ',' order by " + column + ") from " + table + " where " + column + " like '" + prefix + "%'");
    }

    @Test
    void catalogCleanupDeletesOrphansAndOldRevisions() throws Exception {
        // The catalog is at revision 2. Device and job rows are seeded for revisions 1 and 2, and
        // one attribute points at catalog -11, which does not exist. Only the revision-2 rows and
        // the attribute of the real catalog are expected to survive.
        sql(SERVER + DB, "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy, revision, initialized) select nextval('maxseq'), notifyid, 'H11CLEAN', 'ASSET', 'UNPARTITIONED', 'EVENT', 2, 1 from isnotify where notifynum = 'H11PURGE'",
                "insert into iscatalogattribute (catalogattributeid, catalogid, attributename) select nextval('maxseq'), catalogid, 'H11KEPT' from iscatalog where catalog = 'H11CLEAN'",
                "insert into iscatalogattribute (catalogattributeid, catalogid, attributename) values (nextval('maxseq'), -11, 'H11ORPHAN')",
                "insert into iscatalogdevice (catalogdeviceid, catalogid, revision, partitionname) select nextval('maxseq'), catalogid, r, 'H11REV' || r from iscatalog, generate_series(1, 2) r where catalog = 'H11CLEAN'",
                "insert into iscatalogjobqueue (jobtype, proctype, jobstatus, errorcount, catalogid, revision, errormsg) select 0, 0, 3, 5, catalogid, r, 'H11JOB' || r from iscatalog, generate_series(1, 2) r where catalog = 'H11CLEAN'");
        run("INFCATCLEANUP");
        assertEquals("H11JOB2", left("iscatalogjobqueue", "errormsg", "H11"));
        assertEquals("H11KEPT", left("iscatalogattribute", "attributename", "H11"));
        assertEquals("H11REV2", left("iscatalogdevice", "partitionname", "H11"));
    }

    @Test
    void fileTransferPurgeDeletesFragmentsPastRetention() throws Exception {
        // Rows 8 and 6 days old. The test holds only if the cutoff lies between them.
        sql(SERVER + DB, "insert into isfilefragment (filefragmentid, fileid, createdate) values (nextval('maxseq'), 'H11OLD', now() - interval '8 days'),"
                + " (nextval('maxseq'), 'H11NEW', now() - interval '6 days')");
        run("INFFILEPURGE");
        assertEquals("H11NEW", left("isfilefragment", "fileid", "H11"));
    }

    @Test
    void sessionHistoryPurgeDeletesHistoryPastRetention() throws Exception {
        sql(SERVER + DB, "insert into issessionhistory (sessionhistoryid, sessionkey, active) values (nextval('maxseq'), 'H11PURGEOLD', now() - interval '31 days'),"
                + " (nextval('maxseq'), 'H11PURGENEW', now() - interval '29 days')");
        run("INFSESSHISTPURGE");
        // The prefix H11PURGE narrows the check to this test's two rows. The delete-all test's
        // H11ALL rows stay out of it.
        assertEquals("H11PURGENEW", left("issessionhistory", "sessionkey", "H11PURGE"));
    }

    @Test
    void statsSummaryPurgesTrackingPastRetention() throws Exception {
        // Tracking rows are aged by started. As with fragments, one is past an 8-day mark and one
        // within 6 days.
        sql(SERVER + DB, "insert into istracking (trackingid, type, collapsed, started) values (nextval('maxseq'), 'H11OLD', 0, now() - interval '8 days'),"
                + " (nextval('maxseq'), 'H11NEW', 0, now() - interval '6 days')");
        run("INFSTATSSUMMARY");
        assertEquals("H11NEW", left("istracking", "type", "H11"));
    }

    @Test
    void notificationCleanupDeletesDataOfFormerMembersAndProfiles() throws Exception {
        // Both notifications are on H11PURGE. MAXADMIN is a member and OUTSIDER is not, so only
        // MAXADMIN's notification and its tracking row should stay.
        sql(SERVER + DB, "insert into isusernotification (usernotificationid, userid, notifyid, objectname, hash) select nextval('maxseq'), u, notifyid, 'ASSET', 'H11' || u"
                        + " from isnotify, unnest(array['MAXADMIN', 'OUTSIDER']) u where notifynum = 'H11PURGE'",
                "insert into isretrievaltracking (retrievaltrackingid, usernotificationid, sequence) select nextval('maxseq'), usernotificationid, -11 from isusernotification where hash like 'H11%'",
                "insert into isnotifyuser (notifyuserid, notifyid, userid) values (nextval('maxseq'), -11, 'H11GONE'), (nextval('maxseq'), -11, 'H11GONE2')");
        // These properties are set just around the run and cleared in finally, even if the run
        // fails, so no other test in this JVM sees them.
        System.setProperty("informer.stats", "1");
        System.setProperty("informer.stats.retrieval", "1");
        try {
            run("INFNOTIFYCLEANUP");
        } finally {
            System.clearProperty("informer.stats");
            System.clearProperty("informer.stats.retrieval");
        }
        assertEquals("H11MAXADMIN", left("isusernotification", "hash", "H11"));
        // Tracking rows are found by the seeded sequence -11 and named by their notification's
        // hash through the join.
        assertEquals("H11MAXADMIN", query("select string_agg(hash, ',') from isretrievaltracking left join isusernotification using (usernotificationid) where isretrievaltracking.sequence = -11"));
        assertEquals(null, left("isnotifyuser", "userid", "H11"));
    }

    @Test
    void adminDeletesSessionHistoryOfMemberOnProfile() throws Exception {
        sql(SERVER + DB, "insert into issessionhistory (sessionhistoryid, sessionkey, userid, active, profiles) values"
                + " (nextval('maxseq'), 'H11ALLMINE', 'MAXADMIN', now(), '|H11PURGE|'), (nextval('maxseq'), 'H11ALLPROFILE', 'MAXADMIN', now(), '|TRYPROF|'),"
                + " (nextval('maxseq'), 'H11ALLUSER', 'OUTSIDER', now(), '|H11PURGE|')");
        openProfile("NOTIFYADM", "H11PURGE");
        // Row 0 of the member table is MAXADMIN, the only member of H11PURGE.
        ui("action=row&control=user_table&row=0");
        // Delete all only asks for confirmation. Nothing is removed until the answer below.
        assertTrue(ui("action=event&control=sessionhistory&event=deleteall").contains("question: informer.session.deleteall()"));
        ui("action=answer&answer=yes");
        // MAXADMIN's history on TRYPROF and OUTSIDER's on H11PURGE are kept. Only MAXADMIN's
        // history on this profile goes.
        assertEquals("H11ALLPROFILE,H11ALLUSER", left("issessionhistory", "sessionkey", "H11ALL"));
    }
}
