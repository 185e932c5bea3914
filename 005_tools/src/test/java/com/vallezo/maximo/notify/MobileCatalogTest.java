/*
 * Exercises a member's offline catalog of assets through the web services, from a preloaded
 * baseline through deltas to resets. Setup seeds one profile with catalog PARTS, which holds an
 * in-scope record at sequence 7 and an out-of-scope record 99 at sequence 8. It then logs in once,
 * and every test shares that session and the catalog id. The delta and reset tests each insert
 * their own device registration through registration, so they need no earlier download.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.MobileFixture.await;
import static com.vallezo.maximo.notify.MobileFixture.call;
import static com.vallezo.maximo.notify.MobileFixture.device;
import static com.vallezo.maximo.notify.MobileFixture.exec;
import static com.vallezo.maximo.notify.MobileFixture.login;
import static com.vallezo.maximo.notify.MobileFixture.profile;
import static com.vallezo.maximo.notify.MobileFixture.value;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A member's mobile client keeping a catalog (offline reference data) of its profile, over the web services. */
class MobileCatalogTest {
    private static final String P = "MOBCAT";
    /**
     * Session key of the single login made in setup, reused by every call.
     */
    private static String session;
    /**
     * Id of PARTS, read back after its insert and bound into every later catalog query.
     */
    private static long catalogId;

    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
        long notifyId = profile(P);
        // an initialised catalog of assets with preloading, its record of one asset and a later deletion of another
        exec("insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy, revision, initialized, preload)"
                + " values (nextval('maxseq'), ?, 'PARTS', 'ASSET', 'UNPARTITIONED', 'EVENT', 1, 1, 1)", notifyId);
        // The id comes from maxseq, so it is read back rather than known in advance. The profile
        // has only this one catalog, so the query matches a single row.
        catalogId = Long.parseLong(value("select catalogid from iscatalog where notifyid = ?", notifyId));
        exec("insert into iscatalogattribute (catalogattributeid, catalogid, attributename) values (nextval('maxseq'), ?, 'ASSETNUM')", catalogId);
        exec("insert into asset (assetuid, assetnum) values (nextval('maxseq'), 'MOBCAT-1')");
        // The one in-scope main record, at sequence 7: this is what a baseline has to deliver.
        exec("insert into iscatalogdata (catalogdataid, catalogid, revision, recordid, langcode, mainrecord, inscope, sequence, changedate)"
                + " select nextval('maxseq'), ?, 1, assetuid, 'EN', 1, 1, 7, now() from asset where assetnum = 'MOBCAT-1'", catalogId);
        // Record 99 has no asset row. With inscope 0 at sequence 8 it is the removal that only a
        // delta download reports.
        exec("insert into iscatalogdata (catalogdataid, catalogid, revision, recordid, langcode, mainrecord, inscope, sequence, changedate)"
                + " values (nextval('maxseq'), ?, 1, 99, 'EN', 1, 0, 8, now())", catalogId);
        session = login(P);
    }

    /** The device's registration of the catalog at a sequence, as a baseline download leaves it. */
    private static long registration(long sequence) throws Exception {
        // Registrations pile up across tests, so the newest is taken by max: ids from maxseq only
        // grow, so the largest belongs to this call's row.
        exec("insert into iscatalogdevice (catalogdeviceid, catalogid, revision, devicekey, langcode, sequence) values (nextval('maxseq'), ?, 1, ?, 'EN', ?)",
                catalogId, device(P), sequence);
        return Long.parseLong(value("select max(catalogdeviceid) from iscatalogdevice where catalogid = ?", catalogId));
    }

    @Test
    void clientDownloadsBaselineFromPreloadedPages() throws Exception {
        // Preloading is started from the profile's record in the NOTIFY app and has to be
        // confirmed with yes in a dialog before it runs.
        StartedHost.openProfile("NOTIFY", P);
        StartedHost.ui("action=event&event=REPRELOAD");
        assertTrue(StartedHost.ui("action=answer&answer=yes").contains("message: Preloading has started."));
        // Preloading runs in the background. await polls for up to 20 seconds until a preload row
        // counts one record, which is the single in-scope one.
        assertNotNull(await("select preloaduid from iscatpreload where catalogid = ? and recordcount = 1", catalogId));
        String baseline = call("notify", "getCatalogBaseline", "sessionKey", session, "profile", P, "catalogName", "PARTS", "revision", -1, "langCode", "EN");
        assertTrue(baseline.contains("more=\"false\"") && baseline.contains("<attribute name=\"ASSETNUM\" type=\"STRING\">MOBCAT-1</attribute>"), baseline);
        // The baseline leaves the device registered at 7, the sequence of the record it delivered,
        // not at 8. The removal therefore remains due as a delta.
        assertEquals("7", value("select sequence from iscatalogdevice where catalogid = ? and devicekey = ?", catalogId, device(P)));
        // a full fetch from a client that still declares the sequence of an earlier download
        String full = call("notify", "getCatalog", "sessionKey", session, "profile", P, "catalogName", "PARTS", "deviceId", -1, "count", 10, "sequence", 7);
        // deviceId -1 asks for everything, so the record at sequence 7 comes back even though the
        // client declares it already holds 7.
        assertTrue(full.contains(">MOBCAT-1</attribute>"), full);
    }

    @Test
    void clientDownloadsChangesSinceItsSequence() throws Exception {
        long registration = registration(7);
        // Starting from sequence 7, only what changed after it may be sent.
        String deltas = call("notify", "getCatalogDeltas", "sessionKey", session, "profile", P, "catalogName", "PARTS", "deviceId", registration,
                "count", 10, "sequence", 7, "langCode", "EN");
        // The removal of 99 at sequence 8 appears as a deleted object, while MOBCAT-1, already
        // held at 7, is left out.
        assertTrue(deltas.contains("<object deleted=\"true\" recordid=\"99\" sequence=\"8\"/>") && !deltas.contains("MOBCAT-1"), deltas);
        // Serving the deltas moves the registration forward to 8, the last sequence it sent.
        assertEquals("8", value("select sequence from iscatalogdevice where catalogdeviceid = ?", registration));
    }

    @Test
    void clientResetsItsCatalogRegistrations() throws Exception {
        long registration = registration(7);
        // A partial reset that names only OTHER must leave the PARTS registration in place. The
        // full reset that follows must remove it.
        call("notify", "resetDeviceCatalogsPartial", "sessionKey", session, "profile", P, "catalogNames", new String[]{"OTHER"});
        assertNotNull(value("select catalogdeviceid from iscatalogdevice where catalogdeviceid = ?", registration));
        call("notify", "resetDeviceCatalogs", "sessionKey", session, "profile", P);
        assertNull(value("select catalogdeviceid from iscatalogdevice where catalogdeviceid = ?", registration));
    }

    @Test
    void catalogRequestsThatCannotBeServed() throws Exception {
        // An unknown catalog name and an unknown language code each produce their own informer
        // error inside the reply text.
        assertTrue(call("notify", "getCatalogBaseline", "sessionKey", session, "profile", P, "catalogName", "NOSUCH", "revision", -1, "langCode", "EN")
                .contains("informer#noSuchCatalog"));
        assertTrue(call("notify", "getCatalogBaseline", "sessionKey", session, "profile", P, "catalogName", "PARTS", "revision", -1, "langCode", "XX")
                .contains("informer#invalidLanguage"));
        // a registration the server does not know: the client has to download a new baseline
        assertTrue(call("notify", "getCatalogDeltas", "sessionKey", session, "profile", P, "catalogName", "PARTS", "deviceId", 1,
                "count", 10, "sequence", 7, "langCode", "EN").endsWith("[informer:newCatalogBaselineRequired]"));
    }
}
