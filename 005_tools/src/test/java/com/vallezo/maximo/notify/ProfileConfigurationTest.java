/*
 * Drives a profile's configuration the way an administrator does: it opens the profile in the
 * NOTIFY app, sends control actions through StartedHost.ui, saves, and reads the outcome back with
 * SQL. One-time seeding adds two inactive profiles, CFGPROF and IMPPROF, over saved queries of the
 * same names. Several tests edit CFGPROF in turn, so each checks only the child rows it adds. The
 * import test instead round-trips IMPPROF through the export servlet and the import upload.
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
import static com.vallezo.maximo.notify.StartedHost.upload;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A profile's configuration as an administrator edits it in the NOTIFY app. */
class ProfileConfigurationTest {

    /**
     * The values list yields one row per profile name, so one public query per profile is saved on
     * ASSET, with clause names matching each profile's clausename. Only IMPPROF gets the
     * properties catalog, which the import test later looks for.
     */
    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
        // saved queries of the host's app and inactive profiles on them, as a licensed install saves them
        sql(SERVER + DB, "insert into query (queryid, app, clausename, owner, clause, ispublic) select nextval('maxseq'), 'ASSET', p, 'MAXADMIN', '1=1', 1"
                        + " from (values ('CFGPROF'), ('IMPPROF')) q (p)",
                "insert into isnotify (notifyid, notifynum, description, app, clausename, active) values"
                        + " (nextval('maxseq'), 'CFGPROF', 'Edited', 'ASSET', 'CFGPROF', 0), (nextval('maxseq'), 'IMPPROF', 'Before import', 'ASSET', 'IMPPROF', 0)",
                "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy, revision)"
                        + " select nextval('maxseq'), notifyid, 'ISPROPERTIES', 'MAXPROPVALUE', 'UNPARTITIONED', 'EVENT', 1 from isnotify where notifynum = 'IMPPROF'");
    }

    @Test
    void adminImportsConfigurationFile() throws Exception {
        // The first four characters of http's reply are dropped, the status and space (as in "200
        // done" elsewhere), leaving the exported XML. The description is changed, and the empty
        // options element is replaced with one option H13OPT, so the import has visible effects.
        String export = http("GET", "/maximo/notifyexport/?id=" + query("select notifyid from isnotify where notifynum = 'IMPPROF'"), null)
                .substring(4).replace("Before import", "Imported").replace("<options/>",
                        "<options><option><optionname>H13OPT</optionname><description>Imported option</description></option></options>");
        openProfile("NOTIFY", "IMPPROF");
        // The edited export is uploaded as impprof.xml through the importfile control. The reply
        // must carry a message line after the success prefix.
        String answer = upload("importfile", "importcfg", "impprof.xml", export.getBytes(StandardCharsets.UTF_8));
        assertTrue(answer.startsWith("200 rc: 1\nmessage: "), answer);
        // The new description proves the profile row itself was updated, not only its child
        // tables.
        assertEquals("Imported", query("select description from isnotify where notifynum = 'IMPPROF'"));
        assertEquals("Imported option", query("select o.description from isnotifyoption o join isnotify n on n.notifyid = o.notifyid"
                + " where n.notifynum = 'IMPPROF' and o.optionname = 'H13OPT'"));
        // the export leaves out the properties catalog that every profile has; the import keeps it
        assertEquals("ISPROPERTIES", query("select c.catalog from iscatalog c join isnotify n on n.notifyid = c.notifyid where n.notifynum = 'IMPPROF'"));
    }

    @Test
    void adminEditsOptionsCustomPropertiesAndAssociatedApps() throws Exception {
        openProfile("NOTIFY", "CFGPROF");
        // Each triple is control, attribute, value. A new row is added to the table control, then
        // the attribute is set on it.
        for (String[] row : new String[][]{{"options", "OPTIONNAME", "H13CLOSE"}, {"customprops", "NAME", "LOGINID"}, {"assocapps", "APP", "ASSET"}}) {
            ui("action=event&control=" + row[0] + "&event=addrow");
            String set = ui("action=set&control=" + row[0] + "&attr=" + row[1] + "&value=" + row[2]);
            // Each set must succeed before the next table is touched; otherwise save would see a
            // half-filled row.
            assertTrue(set.startsWith("200 rc: 1"), set);
        }
        save();
        // Kept as SQL text and pasted into the three queries below, so each lookup is scoped to
        // CFGPROF.
        String profile = "(select notifyid from isnotify where notifynum = 'CFGPROF')";
        assertEquals("H13CLOSE", query("select optionname from isnotifyoption where notifyid = " + profile));
        assertEquals("LOGINID", query("select name from isnotifycustomprop where notifyid = " + profile));
        assertEquals("ASSET", query("select app from isnotifyassocapp where notifyid = " + profile));
    }

    @Test
    void adminAddsSecondaryListenerToCatalog() throws Exception {
        // The catalog's object is ASSET. The listener typed below is checked against it through
        // the CATALOG relationship.
        sql(SERVER + DB, "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy, revision)"
                + " select nextval('maxseq'), notifyid, 'H13ASSETS', 'ASSET', 'UNPARTITIONED', 'EVENT', 1 from isnotify where notifynum = 'CFGPROF'");
        openProfile("NOTIFY", "CFGPROF");
        ui("action=event&control=cataloglisteners&event=addrow");
        // an object typed wrong is refused, and then the right one is taken
        String wrong = ui("action=set&control=cataloglisteners&attr=OBJECTNAME&value=LOCATION");
        assertTrue(wrong.contains("LOCATION does not exist"), wrong);
        // the listener's object is checked against the catalog's object through its CATALOG relationship
        String set = ui("action=set&control=cataloglisteners&attr=OBJECTNAME&value=LOCATIONS&attr=WHERECLAUSE&value=location+%3D+%3Alocation");
        assertTrue(set.startsWith("200 rc: 1"), set);
        save();
        assertEquals("LOCATIONS", query("select l.objectname from iscataloglistener l join iscatalog c on c.catalogid = l.catalogid where c.catalog = 'H13ASSETS'"));
    }

    @Test
    void adminSwitchesActiveApplicationBuild() throws Exception {
        // The cross join inserts builds v1 and v2 of H13APP. With active = 2 - v, v1 starts active
        // (1) and v2 inactive (0).
        sql(SERVER + DB, "insert into isappdeploy (appdeployid, notifyid, name, type, version, versionname, active) select nextval('maxseq'),"
                + " notifyid, 'H13APP', 'ANDROID', v, 'v' || v, 2 - v from isnotify, (values (1), (2)) t (v) where notifynum = 'CFGPROF'");
        openProfile("NOTIFY", "CFGPROF");
        // Row index 1 is expected to be the v2 build. Setting it active and saving must leave v2
        // as the only active build, so v1 has to be switched off.
        ui("action=row&control=appdeploy&row=1");
        ui("action=set&control=appdeploy&attr=ACTIVE&value=Y");
        save();
        // string_agg joins all active versions, so "v2" alone means exactly one active build.
        assertEquals("v2", query("select string_agg(versionname, ',') from isappdeploy where name = 'H13APP' and active = 1"));
    }

    @Test
    void adminAddsAttributeOfProfileObject() throws Exception {
        // The profile needs an object before attributes can be added. ASSET is seeded as the main
        // object, first in order.
        sql(SERVER + DB, "insert into isnotifyobject (notifyobjectid, notifyid, objectname, ismain, objorder)"
                + " select nextval('maxseq'), notifyid, 'ASSET', 1, 1 from isnotify where notifynum = 'CFGPROF'");
        openProfile("NOTIFY", "CFGPROF");
        ui("action=event&control=attributes&event=addrow");
        String set = ui("action=set&control=attributes&attr=ATTRIBUTENAME&value=ASSETNUM");
        // The set reply is expected to show the attribute type filled in as UPPER once the name
        // ASSETNUM is set.
        assertTrue(set.contains("ATTRIBUTETYPE: UPPER"), set);
        save();
        assertEquals("ASSETNUM", query("select a.attributename from isnotifyattribute a join isnotifyobject o on o.notifyobjectid = a.notifyobjectid"
                + " join isnotify n on n.notifyid = o.notifyid where n.notifynum = 'CFGPROF'"));
    }

    @Test
    void adminAddsObjectWhoseParentIsNotInTheProfile() throws Exception {
        // OBJPROF reuses the CFGPROF saved query as its clausename, since no query named OBJPROF
        // is seeded. Its only object is the main ASSET object.
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, clausename, active) values (nextval('maxseq'), 'OBJPROF', 'ASSET', 'CFGPROF', 0)",
                "insert into isnotifyobject (notifyobjectid, notifyid, objectname, ismain, objorder) select nextval('maxseq'), notifyid, 'ASSET', 1, 1 from isnotify where notifynum = 'OBJPROF'");
        openProfile("NOTIFY", "OBJPROF");
        ui("action=event&control=objects&event=addrow");
        // the object's parent, service requests, is no object of the profile
        String set = ui("action=set&control=objects&attr=OBJECTNAME&value=DOCLINKS&attr=PARENT&value=SR&attr=RELATIONSHIP&value=DOCLINKS");
        assertTrue(set.startsWith("200 rc: 1"), set);
        save();
        // ismain = 0 picks only the added object. The concatenation gives "DOCLINKS SR" when both
        // the name and the parent were saved.
        assertEquals("DOCLINKS SR", query("select o.objectname || ' ' || o.parent from isnotifyobject o join isnotify n on n.notifyid = o.notifyid"
                + " where n.notifynum = 'OBJPROF' and o.ismain = 0"));
    }

    @Test
    void adminGivesProfileWorkflowTrigger() throws Exception {
        // The process is seeded enabled and active on ASSET, the profile's object, so it can be
        // chosen as the profile's process.
        sql(SERVER + DB, "insert into wfprocess (wfprocessid, processname, processrev, objectname, enabled, active) values (nextval('maxseq'), 'H18WF', 1, 'ASSET', 1, 1)");
        openProfile("NOTIFY", "CFGPROF");
        // With no control named, the value is set on the profile record itself.
        String set = ui("action=set&attr=PROCESSNAME&value=H18WF");
        assertTrue(set.startsWith("200 rc: 1"), set);
        save();
        assertEquals("H18WF", query("select processname from isnotify where notifynum = 'CFGPROF'"));
    }

    /**
     * Shared by every test that edits through the screen. It requires the newline right after the
     * code, which is stricter than the per-field checks.
     */
    private static void save() throws Exception {
        String saved = ui("action=event&event=SAVE");
        assertTrue(saved.startsWith("200 rc: 1\n"), saved);
    }

}
