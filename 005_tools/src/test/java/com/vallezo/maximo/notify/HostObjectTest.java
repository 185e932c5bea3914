/*
 * Drives the host's own apps and web services against the add-on's tables and checks the add-on's
 * rows afterwards. Each test seeds rows with direct SQL, acts through the UI or SOAP helpers of
 * StartedHost, and then reads the outcome back with a query. The class setup starts the host once
 * and adds the inactive profile H12HO on app H12APP2, which the membership tests attach their
 * users to.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.StartedHost.DB;
import static com.vallezo.maximo.notify.StartedHost.SERVER;
import static com.vallezo.maximo.notify.StartedHost.base;
import static com.vallezo.maximo.notify.StartedHost.extras;
import static com.vallezo.maximo.notify.StartedHost.query;
import static com.vallezo.maximo.notify.StartedHost.soap;
import static com.vallezo.maximo.notify.StartedHost.sql;
import static com.vallezo.maximo.notify.StartedHost.ui;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vallezo.maximo.notify.selftest.MeaWebSelfTestDriver;
import com.vallezo.maximo.notify.xml.NotificationSession;

/** The host's own objects and data as the add-on meets them: changed in the host's apps, read by its clients. */
class HostObjectTest {
    /**
     * A subquery, not a value: it is pasted into member's insert so each membership row picks up
     * H12HO's id within the same statement.
     */
    private static final String PROFILE = "(select notifyid from isnotify where notifynum = 'H12HO')";

    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
        // The profile is inactive (active 0), and its app H12APP2 is the one the group test grants
        // and then removes a right on.
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, active) values (nextval('maxseq'), 'H12HO', 'H12APP2', 0)");
    }

    /**
     * Adds a host user and makes it an active, enabled member of H12HO. The user name is pasted
     * straight into the SQL text, and the login id is its lowercased form.
     */
    private static void member(String user) throws Exception {
        sql(SERVER + DB, "insert into maxuser (userid, loginid, status, maxuserid) values ('" + user + "', '" + user.toLowerCase() + "', 'ACTIVE', nextval('maxseq'))",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), " + PROFILE + ", '" + user + "', 1, 0");
    }

    @Test
    void userDeletedInUserAppLeavesProfiles() throws Exception {
        member("H12DEL");
        // The USER app is opened on the record's internal maxuserid rather than the user name, so
        // that id is looked up first.
        ui("action=open&app=USER&id=" + query("select maxuserid from maxuser where userid = 'H12DEL'"));
        ui("action=event&event=toggledeleterow");
        assertTrue(ui("action=event&event=SAVE").startsWith("200 rc: 1\n"));
        // Deleting the user through the app must remove its profile memberships outright: the
        // count is zero, not a row left disabled.
        assertEquals("0", query("select count(*) from isnotifyuser where userid = 'H12DEL'"));
    }

    @Test
    void groupLosingAppRightDisablesItsMembers() throws Exception {
        member("H12MEM");
        // The group's only right is READ on H12APP2, the profile's app, so deleting it takes away
        // the member's only access to that app.
        sql(SERVER + DB, "insert into maxgroup (groupname, maxgroupid) values ('H12GRP', nextval('maxseq'))",
                "insert into groupuser (groupname, userid, groupuserid) values ('H12GRP', 'H12MEM', nextval('maxseq'))",
                "insert into applicationauth (groupname, app, optionname, applicationauthid) values ('H12GRP', 'H12APP2', 'READ', nextval('maxseq'))");
        ui("action=open&app=SECURGROUP&id=" + query("select maxgroupid from maxgroup where groupname = 'H12GRP'"));
        // The control name directs the row deletion at the group's application rights rather than
        // at the group record itself.
        ui("action=event&control=APPLICATIONAUTH&event=toggledeleterow");
        ui("action=event&event=SAVE");
        // After the save the membership row still exists but is flagged disabled (1).
        assertEquals("1", query("select disabled from isnotifyuser where userid = 'H12MEM'"));
    }

    @Test
    void clientReadsHostAttributesOfCatalog() throws Exception {
        // Relies on an existing TRYPROF profile; without one the select inserts no catalog, and
        // the attribute insert finds no catalog either.
        sql(SERVER + DB, "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy, revision, initialized)"
                        + " select nextval('maxseq'), notifyid, 'H12META', 'ASSET', 'UNPARTITIONED', 'EVENT', 1, 1 from isnotify where notifynum = 'TRYPROF'",
                "insert into iscatalogattribute (catalogattributeid, catalogid, attributename) select nextval('maxseq'), catalogid, 'DESCRIPTION' from iscatalog where catalog = 'H12META'");
        MeaWebSelfTestDriver client = new MeaWebSelfTestDriver(base + "/meaweb/services/NOTIFY", false, true);
        NotificationSession s = client.login("maxadmin", "maxadmin", extras("TRYPROF"));
        String meta = soap("getNotificationMetaData", "<sessionKey>" + s.getSessionId() + "</sessionKey><profile>TRYPROF</profile>");
        // The metadata comes back as escaped XML inside the SOAP reply, and whitespace is stripped
        // before matching. The length 100 appears in none of the seeded rows, so it has to come
        // from the host's own definition of DESCRIPTION.
        assertTrue(meta.replaceAll("\\s", "").contains("&lt;name&gt;DESCRIPTION&lt;/name&gt;&lt;length&gt;100&lt;/length&gt;"), meta);
        client.logout(s);
        // Attribute rows are deleted before the catalog row they refer to.
        sql(SERVER + DB, "delete from iscatalogattribute where catalogid = (select catalogid from iscatalog where catalog = 'H12META')",
                "delete from iscatalog where catalog = 'H12META'");
    }
}
