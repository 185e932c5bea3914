/*
 * Integration tests that drive a started host through its app screens and database to check
 * catalog administration: resetting queue jobs, resetting device registrations, building SQLite
 * databases per language and version, and activating profiles so that their catalogs are
 * initialized. Each test seeds rows with sql against SERVER + DB, opens a profile with
 * openProfile, and sends screen requests through ui. It then checks the text each request returns
 * or reads the database through query. Work the host finishes in the background is polled through
 * await. Cleanup sits in finally blocks, so it runs even when an assertion fails.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.StartedHost.SERVER;
import static com.vallezo.maximo.notify.StartedHost.DB;
import static com.vallezo.maximo.notify.StartedHost.openProfile;
import static com.vallezo.maximo.notify.StartedHost.query;
import static com.vallezo.maximo.notify.StartedHost.sql;
import static com.vallezo.maximo.notify.StartedHost.ui;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vallezo.maximo.notify.util.NotifyUtil;

/** Catalog work as administrators start it in the apps: the queue, device registrations, the SQLite database, initialization. */
class CatalogJobTest {

    @BeforeAll
    static void start() throws Exception {
        // Runs once for the class before any test, because every test talks to the host that this
        // call starts.
        StartedHost.start();
    }

    @Test
    void adminResetsFailedAndActiveCatalogJobs() throws Exception {
        // Two queue entries: catalog -301 has jobstatus 3, errorcount 5 and message 'failed', and
        // catalog -302 has jobstatus 1 and message 'held'. Their negative catalog ids let the
        // final count and the cleanup pick out exactly these rows.
        sql(SERVER + DB, "insert into iscatalogjobqueue (jobtype, proctype, jobstatus, errorcount, catalogid, revision, errormsg)"
                + " values (0, 0, 3, 5, -301, 1, 'failed'), (0, 0, 1, 0, -302, 1, 'held')");
        try {
            openProfile("NOTIFYADM", "TRYPROF");
            String counts = ui("action=event&control=catalogqueuemonitor&event=refresh&show=catalogqueuemonitor");
            // The (?s) flag lets . span line breaks, and [1-9] requires each count to start with a
            // nonzero digit. The refresh output is passed as the failure message.
            assertTrue(counts.matches("(?s).*ERRORCOUNT: [1-9].*TOTALCOUNT: [1-9].*"), counts);
            // Each reset must answer with text starting "200 rc: 1", the success form these screen
            // requests return.
            assertTrue(ui("action=event&control=catalogqueuemonitor&event=resetcatalogerror").startsWith("200 rc: 1"));
            assertTrue(ui("action=event&control=catalogqueuemonitor&event=resetcatalogactive").startsWith("200 rc: 1"));
            // A count of 0 shows that the two resets together cleared the error message of both
            // the failed and the held entry.
            assertEquals("0", query("select count(*) from iscatalogjobqueue where catalogid in (-301, -302) and errormsg is not null"));
        } finally {
            sql(SERVER + DB, "delete from iscatalogjobqueue where catalogid in (-301, -302)");
        }
    }

    @Test
    void resetOfAllDevicesNamesTheCurrentCatalog() throws Exception {
        // The cross join with the two-row values list creates the initialized catalogs DEVCAT1 and
        // DEVCAT2 under DEVPROF. Each catalog then gets one registration for the device with
        // serial 0001. The pattern 'DEVCAT_' matches exactly one character after DEVCAT.
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, active) values (nextval('maxseq'), 'DEVPROF', 'ASSET', 0)",
                "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy, revision, initialized) select nextval('maxseq'),"
                        + " notifyid, c, 'ASSET', 'UNPARTITIONED', 'MONITORING', 1, 1 from isnotify, (values ('DEVCAT1'), ('DEVCAT2')) v(c) where notifynum = 'DEVPROF'",
                "insert into iscatalogdevice (catalogdeviceid, catalogid, revision, devicekey, langcode) select nextval('maxseq'), catalogid, 1,"
                        + " (select deviceid from isdevice where serialnum = '0001'), 'EN' from iscatalog where catalog like 'DEVCAT_'");
        try {
            openProfile("NOTIFYADM", "DEVPROF");
            // The confirmation checked next names DEVCAT2, so selecting row 1 of control
            // 1322004597593 must pick that catalog.
            ui("action=row&control=1322004597593&row=1");
            assertTrue(ui("action=event&control=catalogdevices&event=resetalldevices").contains("devices for catalog DEVCAT2?"));
            // Answering yes carries out the reset, and the warning must name the same catalog as
            // the question did.
            assertTrue(ui("action=answer&answer=yes").contains("warning: All device registrations of catalog DEVCAT2 were reset."));
        } finally {
            sql(SERVER + DB, "delete from iscatalogdevice where catalogid in (select catalogid from iscatalog where catalog like 'DEVCAT_')",
                    "delete from iscatalog where catalog like 'DEVCAT_'");
        }
    }

    @Test
    void sqliteDatabaseFromRecordsHoldsOnlyThoseInScope() throws Exception {
        // The parent SQLCAT and the child SQLKID (ischild 1, parent SQLCAT) are created, but only
        // SQLCAT gets the DESCRIPTION attribute. Each catalog gets a data row for every asset
        // whose number starts with SQL. Only SQLIN is marked inscope 1, so SQLOUT's row is present
        // but out of scope. 'SQL___' matches the six-letter names SQLCAT and SQLKID.
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, clausename, active, generatesqlite) values (nextval('maxseq'), 'SQLPROF', 'ASSET', 'ALL', 0, 1)",
                // a catalog and its child, which takes its parent's attributes
                "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy, revision, initialized, ischild, parent) select nextval('maxseq'),"
                        + " notifyid, c, 'ASSET', 'UNPARTITIONED', 'MONITORING', 1, 1, k, p from isnotify, (values ('SQLCAT', 0, null), ('SQLKID', 1, 'SQLCAT')) v(c, k, p)"
                        + " where notifynum = 'SQLPROF'",
                "insert into iscatalogattribute (catalogattributeid, catalogid, attributename) select nextval('maxseq'), catalogid, 'DESCRIPTION' from iscatalog where catalog = 'SQLCAT'",
                "insert into asset (assetuid, assetnum, siteid, description) values (nextval('maxseq'), 'SQLIN', 'BEDFORD', 'in'), (nextval('maxseq'), 'SQLOUT', 'BEDFORD', 'out')",
                "insert into iscatalogdata (catalogdataid, catalogid, revision, recordid, langcode, inscope, sequence) select nextval('maxseq'), c.catalogid, 1,"
                        + " a.assetuid, 'EN', case when a.assetnum = 'SQLIN' then 1 else 0 end, 1 from iscatalog c, asset a where c.catalog like 'SQL___' and a.assetnum like 'SQL%'");
        // The property is set only for this test and is cleared in the outer finally, so other
        // tests never see it.
        System.setProperty("informer.catalog.xml.store", "0");
        try {
            openProfile("NOTIFY", "SQLPROF");
            assertTrue(ui("action=event&event=GENSQLITE").contains("Generation of the SQLite database is queued."));
            // The DATABASE resource appears only after the queued generation finishes, so await
            // polls for it. Its data column holds the file as Base64.
            String data = await("select data from isnotifyresource where resourcetype = 'DATABASE' and notifyid = (select notifyid from isnotify where notifynum = 'SQLPROF')");
            File file = File.createTempFile("sqlprof", ".sqlite");
            // The decoded bytes are written to a temporary file because the SQLite JDBC URL opens
            // a file path.
            Files.write(file.toPath(), Base64.getDecoder().decode(data));
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
                 ResultSet rs = c.createStatement().executeQuery("select group_concat(DESCRIPTION) from SQLCAT union all select group_concat(DESCRIPTION) from SQLKID")) {
                assertEquals("in", rs.getString(1));
                // The second row comes from the child table and must also hold only the in-scope
                // record.
                assertTrue(rs.next());
                assertEquals("in", rs.getString(1));
            } finally {
                file.delete();
            }
        } finally {
            System.clearProperty("informer.catalog.xml.store");
            // Clearing the property before the deletes keeps it from leaking even if a delete
            // fails.
            sql(SERVER + DB, "delete from iscatalogdata where catalogid in (select catalogid from iscatalog where catalog like 'SQL___')", "delete from iscatalog where catalog like 'SQL___'");
        }
    }

    @Test
    void sqliteDatabaseIsGeneratedForEachLanguage() throws Exception {
        // The profile LANGPROF enables SQLite generation and has no resources yet, so each
        // language's database is new.
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, active, generatesqlite) values (nextval('maxseq'), 'LANGPROF', 'ASSET', 0, 1)");
        // Adding DE through language also clears NotifyUtil's language caches, so generation sees
        // two languages, DE and EN.
        language("insert into language (languagecode, description) values ('DE', 'Deutsch')");
        try {
            openProfile("NOTIFY", "LANGPROF");
            ui("action=event&event=GENSQLITE");
            // The having clause returns no row until both resources exist, which keeps await
            // polling. The ordered string_agg then yields "DE,EN".
            assertEquals("DE,EN", await("select string_agg(langcode, ',' order by langcode) from isnotifyresource"
                    + " where notifyid = (select notifyid from isnotify where notifynum = 'LANGPROF') having count(*) = 2"));
        } finally {
            // Removing DE again through language clears the caches once more, so later tests see
            // only the host's own languages.
            language("delete from language where languagecode = 'DE'");
        }
    }

    @Test
    void sqliteDatabaseOfEachLanguageGetsItsNextVersion() throws Exception {
        // VERPROF starts with a DE database at version 3 with empty data, and has none for EN.
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, active, generatesqlite) values (nextval('maxseq'), 'VERPROF', 'ASSET', 0, 1)",
                "insert into isnotifyresource (notifyresourceid, notifyid, name, resourcetype, version, langcode, data, createdate)"
                        + " select nextval('maxseq'), notifyid, notifynum, 'DATABASE', 3, 'DE', '', now() from isnotify where notifynum = 'VERPROF'");
        language("insert into language (languagecode, description) values ('DE', 'Deutsch')");
        try {
            openProfile("NOTIFY", "VERPROF");
            ui("action=event&event=GENSQLITE");
            // "DE3,DE4,EN0" means the old DE row stays, DE gets version 3 + 1 = 4, and EN, having
            // no earlier row, starts at 0. The having clause waits until all three rows exist.
            assertEquals("DE3,DE4,EN0", await("select string_agg(langcode || version, ',' order by langcode, version) from isnotifyresource"
                    + " where notifyid = (select notifyid from isnotify where notifynum = 'VERPROF') having count(*) = 3"));
        } finally {
            language("delete from language where languagecode = 'DE'");
        }
    }

    /** Enables or disables a language of the host; the add-on reads the host's languages afresh, as at a restart. */
    private static void language(String statement) throws Exception {
        // The statement runs before the caches are cleared, so the next read of the languages
        // already sees the change.
        sql(SERVER + DB, statement);
        // Each field is set to null by reflection. f.set takes a null target because the fields
        // are static, and setAccessible allows the write whatever access the field declares.
        for (String cache : new String[]{"sSystemLanguages", "sInformerLanguages"}) {
            Field f = NotifyUtil.class.getDeclaredField(cache);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    void activationNowFillsTheCatalogs() throws Exception {
        // NOWCAT is not initialized, and its where clause (with doubled quotes escaping the
        // literal) matches only the asset NOWASSET, which is inserted here.
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, clausename, active) values (nextval('maxseq'), 'NOWPROF', 'ASSET', 'ALL', 0)",
                "insert into iscatalog (catalogid, notifyid, catalog, objectname, whereclause, partitiontype, strategy) select nextval('maxseq'), notifyid,"
                        + " 'NOWCAT', 'ASSET', 'assetnum = ''NOWASSET''', 'UNPARTITIONED', 'MONITORING' from isnotify where notifynum = 'NOWPROF'",
                "insert into asset (assetuid, assetnum, siteid, description) values (nextval('maxseq'), 'NOWASSET', 'BEDFORD', 'now')");
        try {
            openProfile("NOTIFYADM", "NOWPROF");
            // ACTIVATE must open the cataloginitialize dialog instead of activating directly,
            // because the profile has an uninitialized catalog.
            assertTrue(ui("action=event&event=ACTIVATE").contains("opened: cataloginitialize"));
            ui("action=event&control=cataloginitialize&event=activateNow");
            // The having clause keeps await polling while the catalog is empty. A count of exactly
            // 1 shows that only the one asset matching the where clause was loaded.
            assertEquals("1", await("select count(*) from iscatalogdata where catalogid = (select catalogid from iscatalog where catalog = 'NOWCAT') having count(*) > 0"));
        } finally {
            // Setting active back to 0 comes before the deletes, so the profile is left inactive
            // as the test found it.
            sql(SERVER + DB, "update isnotify set active = 0 where notifynum = 'NOWPROF'",
                    "delete from iscatalogdata where catalogid in (select catalogid from iscatalog where catalog = 'NOWCAT')", "delete from iscatalog where catalog = 'NOWCAT'");
        }
    }

    @Test
    void activationInitializesChildCatalogOnceWithItsParent() throws Exception {
        // Both catalogs use the where clause '1=0', so initialization loads no records and the
        // test checks only revisions. INITKID is the child of INITPAR.
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, clausename, active) values (nextval('maxseq'), 'INITPROF', 'ASSET', 'ALL', 0)",
                "insert into iscatalog (catalogid, notifyid, catalog, objectname, whereclause, partitiontype, strategy, ischild, parent) select nextval('maxseq'), notifyid,"
                        + " c, 'ASSET', '1=0', 'UNPARTITIONED', 'MONITORING', k, p from isnotify, (values ('INITPAR', 0, null), ('INITKID', 1, 'INITPAR')) v(c, k, p)"
                        + " where notifynum = 'INITPROF'");
        try {
            openProfile("NOTIFYADM", "INITPROF");
            assertTrue(ui("action=event&event=ACTIVATE").contains("opened: cataloginitialize"));
            ui("action=event&control=cataloginitialize&event=activateLater");
            // nullif turns active 0 into null, so await keeps polling until the deferred
            // activation sets active to 1.
            assertEquals("1", await("select nullif(active, 0) from isnotify where notifynum = 'INITPROF'"));
            // Equal revisions show that the child was initialized together with its parent instead
            // of on its own.
            assertEquals(query("select revision from iscatalog where catalog = 'INITPAR'"), query("select revision from iscatalog where catalog = 'INITKID'"));
        } finally {
            // 'INIT___' matches the seven-letter names INITPAR and INITKID.
            sql(SERVER + DB, "update isnotify set active = 0 where notifynum = 'INITPROF'", "delete from iscatalog where catalog like 'INIT___'");
        }
    }

    @Test
    void activationDialogListsOnlyTheProfilesCatalogs() throws Exception {
        // Two profiles are created, each with one uninitialized catalog. replace turns DLGPROFA
        // into DLGCATA and DLGPROFB into DLGCATB.
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, clausename, active) select nextval('maxseq'), p, 'ASSET', 'ALL', 0 from (values ('DLGPROFA'), ('DLGPROFB')) v(p)",
                "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy, initialized) select nextval('maxseq'), notifyid,"
                        + " replace(notifynum, 'PROF', 'CAT'), 'ASSET', 'UNPARTITIONED', 'MONITORING', 0 from isnotify where notifynum like 'DLGPROF_'");
        try {
            openProfile("NOTIFYADM", "DLGPROFA");
            String dialog = ui("action=event&event=ACTIVATE&show=cataloginitialize");
            // "row 0 of 1" shows the dialog lists a single catalog, and the trailing newline
            // requires that catalog's name to be exactly DLGCATA.
            assertTrue(dialog.contains("bean cataloginitialize: row 0 of 1,") && dialog.contains("CATALOG: DLGCATA\n"), dialog);
        } finally {
            sql(SERVER + DB, "delete from iscatalog where catalog like 'DLGCAT_'");
        }
    }

    /** The first column of the first row once there is one that is not null, waiting for the catalog queue. */
    private static String await(String sql) throws Exception {
        // Up to 60 tries, 500 ms apart, which is about 30 seconds; the loop stops at the first
        // non-null result.
        for (int i = 0; i < 60 && query(sql) == null; i++) Thread.sleep(500);
        // The query runs once more after the loop, so a timeout returns null and the caller's
        // assertion fails.
        return query(sql);
    }
}
