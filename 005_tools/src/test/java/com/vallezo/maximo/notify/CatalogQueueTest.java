/*
 * End-to-end check that a catalog activated with deferred initialization reaches both the mobile
 * client and the profile's SQLite database. The test seeds an inactive profile, H11CAT, with an
 * EVENT catalog covering two assets, a member, and a device listing the profile. It activates the
 * profile through the initialization dialog, then waits until the profile is active and its
 * DATABASE resource exists. It reads the assets through the client calls getCatalog and
 * getCatalogDeltas, using login and call from NotificationQueueTest. Finally it decodes the stored
 * SQLite file and reads the same assets from it.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.NotificationQueueTest.call;
import static com.vallezo.maximo.notify.NotificationQueueTest.login;
import static com.vallezo.maximo.notify.StartedHost.DB;
import static com.vallezo.maximo.notify.StartedHost.SERVER;
import static com.vallezo.maximo.notify.StartedHost.openProfile;
import static com.vallezo.maximo.notify.StartedHost.query;
import static com.vallezo.maximo.notify.StartedHost.sql;
import static com.vallezo.maximo.notify.StartedHost.ui;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The catalog queue: a catalog initialised from the app reaches the client and the profile's SQLite database. */
class CatalogQueueTest {

    @BeforeAll
    static void start() throws Exception {
        // Runs once before the test, because the test needs the host this call starts.
        StartedHost.start();
    }

    @Test
    void initialisedCatalogReachesClientAndSqlite() throws Exception {
        // an inactive profile with a catalog of two assets, its member and the member's device, as a licensed install holds them
        sql(SERVER + DB, "insert into asset (assetuid, assetnum, description) values (nextval('maxseq'), 'H11C1', 'catalogued'), (nextval('maxseq'), 'H11C2', 'catalogued')",
                "insert into query (queryid, app, clausename, owner, clause, ispublic) values (nextval('maxseq'), 'ASSET', 'H11CAT', 'MAXADMIN', '1=0', 1)",
                "insert into isnotify (notifyid, notifynum, app, clausename, active, revision, generatesqlite) values (nextval('maxseq'), 'H11CAT', 'ASSET', 'H11CAT', 0, 1, 1)",
                "insert into iscatalog (catalogid, notifyid, catalog, objectname, whereclause, partitiontype, strategy, revision, initialized, pagesize)"
                        + " select nextval('maxseq'), notifyid, 'H11ASSETS', 'ASSET', 'assetnum in (''H11C1'', ''H11C2'')', 'UNPARTITIONED', 'EVENT', 1, 0, 100 from isnotify where notifynum = 'H11CAT'",
                "insert into iscatalogattribute (catalogattributeid, catalogid, attributename, incatalog, infilter, canedit)"
                        + " select nextval('maxseq'), catalogid, 'DESCRIPTION', 1, 0, 0 from iscatalog where catalog = 'H11ASSETS'",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), notifyid, 'MAXADMIN', 1, 0 from isnotify where notifynum = 'H11CAT'",
                "insert into isdevice (deviceid, serialnum, name, os, active, profiles, loglevel, currentloglevel) values (nextval('maxseq'), 'H11-CDEV', 'H11-CDEV', 'Java', 1, '|H11CAT|', 'INFO', 'INFO')");
        openProfile("NOTIFY", "H11CAT");
        assertTrue(ui("action=event&event=ACTIVATE").contains("opened: cataloginitialize"));
        // activateLater must be accepted with "200 rc: 1"; the initialization then runs in the
        // background.
        assertTrue(ui("action=event&control=cataloginitialize&event=activateLater").startsWith("200 rc: 1"));
        String database = "select data from isnotifyresource join isnotify using (notifyid) where notifynum = 'H11CAT' and resourcetype = 'DATABASE'";
        String active = "select active from isnotify where notifynum = 'H11CAT'";
        // Polls up to 90 times, one second apart, until the DATABASE resource exists and active is
        // "1".
        for (int i = 0; i < 90 && (query(database) == null || !"1".equals(query(active))); i++) Thread.sleep(1000);
        // This assertion sits after the loop, so a timeout fails here.
        assertEquals("1", query(active));

        String key = login("H11CAT", "H11-CDEV");
        // the first fetch registers the device's catalog (no preload), the next one reads from there
        String first = call("getCatalog", "{\"sessionKey\":\"" + key + "\",\"profile\":\"H11CAT\",\"catalogName\":\"H11ASSETS\",\"deviceId\":-1,\"count\":100,\"sequence\":0}");
        // Pulls the number out of the deviceid attribute in the first answer. If no such attribute
        // is present, replaceAll leaves the whole answer unchanged.
        String deviceId = first.replaceAll("(?s).*deviceid=\"(\\d+)\".*", "$1");
        // The JSON is left unclosed on purpose: getCatalog closes it with "}", while
        // getCatalogDeltas first adds langCode and partitionName.
        String page = "{\"sessionKey\":\"" + key + "\",\"profile\":\"H11CAT\",\"catalogName\":\"H11ASSETS\",\"deviceId\":" + deviceId + ",\"count\":100,\"sequence\":0";
        // The first answer is the failure message, because the device id was taken from it.
        assertTrue(call("getCatalog", page + "}").contains(">catalogued</attribute>"), first);
        assertTrue(call("getCatalogDeltas", page + ",\"langCode\":\"EN\",\"partitionName\":null}").contains(">catalogued</attribute>"));

        File file = File.createTempFile("h11cat", ".db");
        // The resource holds the SQLite file as Base64, and the JDBC URL needs a file on disk.
        Files.write(file.toPath(), Base64.getDecoder().decode(query(database)));
        // The table is named after the catalog and the column after its DESCRIPTION attribute.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file); ResultSet rs = c.createStatement().executeQuery("select DESCRIPTION from H11ASSETS")) {
            assertTrue(rs.next());
            assertEquals("catalogued", rs.getString(1));
        } finally {
            file.delete();
        }
    }
}
