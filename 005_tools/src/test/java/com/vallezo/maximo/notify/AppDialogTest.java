/*
 * Exercises the administrator dialogs through the UI helper and checks the database rows they
 * leave. The dialogs pick commands, members, options and host groups into a profile, refresh queue
 * counts, queue a reconcile job, create an asset, and run a live utility from a jar stored in the
 * database. Profile H12DLG is made in start with member MAXADMIN, group H12G and options O1 and
 * O2, and several tests use it. Other tests make their own profiles with other numbers so their
 * rows do not mix. Each test opens a profile, drives a dialog with event, select and set requests,
 * saves, and queries the tables the save should write.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.StartedHost.DB;
import static com.vallezo.maximo.notify.StartedHost.SERVER;
import static com.vallezo.maximo.notify.StartedHost.openProfile;
import static com.vallezo.maximo.notify.StartedHost.query;
import static com.vallezo.maximo.notify.StartedHost.sql;
import static com.vallezo.maximo.notify.StartedHost.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vallezo.maximo.notify.util.InformerLiveUtil;

import psdi.security.UserInfo;
import psdi.util.logging.MXLogger;

/** The apps' dialogs as an administrator uses them: picking rows, OK on a dialog that runs, events the beans pass on. */
class AppDialogTest {
    /**
     * Subquery giving H12DLG's generated notifyid, spliced into SQL below so rows can refer to the
     * profile without knowing the id.
     */
    private static final String PROFILE = "(select notifyid from isnotify where notifynum = 'H12DLG')";

    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
        // Seeds H12DLG as an inactive profile on app H12APP, with MAXADMIN as an active member,
        // one group and two options; the option insert takes its names from a VALUES list, one row
        // per name.
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, active) values (nextval('maxseq'), 'H12DLG', 'H12APP', 0)",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), " + PROFILE + ", 'MAXADMIN', 1, 0",
                "insert into isnotifygroup (notifygroupid, notifyid, groupname) select nextval('maxseq'), " + PROFILE + ", 'H12G'",
                "insert into isnotifyoption (notifyoptionid, notifyid, optionname) select nextval('maxseq'), " + PROFILE + ", o from (values ('O1'), ('O2')) v(o)");
    }

    @Test
    void adminAddsCommandsPickedInDialog() throws Exception {
        openProfile("NOTIFY", "H12DLG");
        // The command picker must report that it opened before rows are picked.
        assertTrue(ui("action=event&control=command_table&event=selectcommands").contains("opened: selectcommands"));
        ui("action=select&control=selectcommands&rows=0,1");
        assertTrue(ui("action=event&control=selectcommands&event=dialogok").contains("closed: selectcommands"));
        ui("action=event&event=SAVE");
        // Two picked rows give two links after the save.
        assertEquals("2", query("select count(*) from isnotifycommandlink where notifyid = " + PROFILE));
        // opened again, the dialog starts afresh: nothing selected, and a third command picked links once
        assertTrue(ui("action=event&control=command_table&event=selectcommands&show=selectcommands").matches("(?s).*bean selectcommands: row 0 of \\d+, selected \n.*"));
        ui("action=select&control=selectcommands&rows=0");
        ui("action=event&control=selectcommands&event=dialogok");
        ui("action=event&event=SAVE");
        // Count and distinct count are both 3, so the second pick added one link and no command is
        // linked twice.
        assertEquals("3 3", query("select count(*) || ' ' || count(distinct notifycommandid) from isnotifycommandlink where notifyid = " + PROFILE));
    }

    @Test
    void okWithNothingCheckedLinksNoCommand() throws Exception {
        // A fresh profile with no links, so any link found afterwards would come from the empty
        // OK.
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, active) values (nextval('maxseq'), 'H25CMD', 'H25APP', 0)");
        openProfile("NOTIFY", "H25CMD");
        ui("action=event&control=command_table&event=selectcommands");
        // OK is pressed without selecting any row.
        ui("action=event&control=selectcommands&event=dialogok");
        ui("action=event&event=SAVE");
        assertEquals("0", query("select count(*) from isnotifycommandlink l join isnotify n on n.notifyid = l.notifyid where n.notifynum = 'H25CMD'"));
    }

    @Test
    void adminAddsProfileMemberToGroupFromDialog() throws Exception {
        openProfile("NOTIFYADM", "H12DLG");
        // Opens the user picker from the control with that id and picks its row 0.
        ui("action=event&control=1375850140566&event=selectusers");
        ui("action=select&control=selectusers&rows=0");
        ui("action=event&control=selectusers&event=dialogok");
        ui("action=event&event=SAVE");
        // The group's user row must point at the member row of H12DLG.
        assertEquals(query("select notifyuserid from isnotifyuser where notifyid = " + PROFILE),
                query("select notifyuserid from isnotifygroupuser g join isnotifygroup n on n.notifygroupid = g.notifygroupid where n.groupname = 'H12G'"));
    }

    @Test
    void adminAddsOptionToGroupFromDialog() throws Exception {
        openProfile("NOTIFYADM", "H12DLG");
        ui("action=event&control=1375850146559&event=selectoptions");
        // Row 1 is picked, and the group is expected to hold O2.
        ui("action=select&control=selectoptions&rows=1");
        ui("action=event&control=selectoptions&event=dialogok");
        ui("action=event&event=SAVE");
        assertEquals("O2", query("select o.optionname from isnotifygroupoption g join isnotifyoption o on o.notifyoptionid = g.notifyoptionid"
                + " where o.notifyid = " + PROFILE));
    }

    @Test
    void usersOfPickedHostGroupJoinProfileOnlyWithLicence() throws Exception {
        // Host group H12DGRP gets READ on the profile's app H12APP and has OUTSIDER as a user, so
        // picking it would bring OUTSIDER into the profile.
        sql(SERVER + DB, "insert into maxgroup (groupname, maxgroupid) values ('H12DGRP', nextval('maxseq'))",
                "insert into applicationauth (groupname, app, optionname, applicationauthid) values ('H12DGRP', 'H12APP', 'READ', nextval('maxseq'))",
                "insert into groupuser (groupname, userid, groupuserid) values ('H12DGRP', 'OUTSIDER', nextval('maxseq'))");
        openProfile("NOTIFYADM", "H12DLG");
        ui("action=event&control=user_table&event=selectgroups");
        ui("action=select&control=selectgroups&rows=0");
        // With no licence installed, the OK is answered with this message.
        assertTrue(ui("action=event&control=selectgroups&event=dialogok").contains("message: No licence is installed."));
        // Cancels the dialog so it is not left open for later requests.
        ui("action=event&control=selectgroups&event=dialogcancel");
    }

    @Test
    void pickedHostGroupDoesNotAddGroupMemberGivenBefore() throws Exception {
        String profile = "(select notifyid from isnotify where notifynum = 'H18GU')";
        // Profile H18GU has member OUTSIDER and group H18G, and host group H18GRP grants READ on
        // H18APP and holds OUTSIDER. Once OUTSIDER is added to the group below, the host group
        // offers no one new.
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, active) values (nextval('maxseq'), 'H18GU', 'H18APP', 0)",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), " + profile + ", 'OUTSIDER', 1, 0",
                "insert into isnotifygroup (notifygroupid, notifyid, groupname) select nextval('maxseq'), " + profile + ", 'H18G'",
                "insert into maxgroup (groupname, maxgroupid) values ('H18GRP', nextval('maxseq'))",
                "insert into applicationauth (groupname, app, optionname, applicationauthid) values ('H18GRP', 'H18APP', 'READ', nextval('maxseq'))",
                "insert into groupuser (groupname, userid, groupuserid) values ('H18GRP', 'OUTSIDER', nextval('maxseq'))");
        openProfile("NOTIFYADM", "H18GU");
        // Adds OUTSIDER to the group through a new row in the group's user table and saves, before
        // the host group is picked.
        ui("action=event&control=1375850140566&event=addrow");
        ui("action=set&control=1375850140566&attr=RELATEDUSERID&value=OUTSIDER");
        ui("action=event&event=SAVE");
        ui("action=event&control=1375850140566&event=selectgroups");
        ui("action=select&control=selectgroups&rows=0");
        // OUTSIDER is already in the group, so the picked host group adds no one.
        assertTrue(ui("action=event&control=selectgroups&event=dialogok").contains("message: No users were added to the group."));
        // The profile's members still have exactly one group-user row between them.
        assertEquals("1", query("select count(*) from isnotifygroupuser g join isnotifyuser u on u.notifyuserid = g.notifyuserid where u.notifyid = " + profile));
    }

    @Test
    void pickedHostGroupJoinsTheGroupThatIsCurrent() throws Exception {
        String profile = "(select notifyid from isnotify where notifynum = 'H25GU')";
        // Two groups, CREW and GRP4, so the test can show which one the picked users join.
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, active) values (nextval('maxseq'), 'H25GU', 'H25APP', 0)",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), " + profile + ", 'OUTSIDER', 1, 0",
                "insert into isnotifygroup (notifygroupid, notifyid, groupname) select nextval('maxseq'), " + profile + ", g from (values ('CREW'), ('GRP4')) v(g)",
                "insert into maxgroup (groupname, maxgroupid) values ('H25GRP', nextval('maxseq'))",
                "insert into applicationauth (groupname, app, optionname, applicationauthid) values ('H25GRP', 'H25APP', 'READ', nextval('maxseq'))",
                "insert into groupuser (groupname, userid, groupuserid) values ('H25GRP', 'OUTSIDER', nextval('maxseq'))");
        openProfile("NOTIFYADM", "H25GU");
        // Makes row 1 of groups current before the picker opens; the check expects the users to
        // land in GRP4.
        ui("action=row&control=groups&row=1");
        ui("action=event&control=1375850140566&event=selectgroups");
        ui("action=select&control=selectgroups&rows=0");
        ui("action=event&control=selectgroups&event=dialogok");
        ui("action=event&event=SAVE");
        // The one group-user row must belong to GRP4 and not to CREW.
        assertEquals("GRP4", query("select n.groupname from isnotifygroupuser g join isnotifygroup n on n.notifygroupid = g.notifygroupid where n.notifyid = " + profile));
    }

    @Test
    void queueMonitorRefreshShowsCurrentCounts() throws Exception {
        // Two push-queue rows of type H18: one inactive and in error, one active.
        sql(SERVER + DB, "insert into ispushqueue (pushtype, notifynum, active, inerror) values ('H18', 'H18', 0, 1), ('H18', 'H18', 1, 0)");
        openProfile("NOTIFYADM", "H12DLG");
        // Showing the push monitor reads its counts while the H18 rows still exist.
        ui("action=row&control=pushqueuemonitor&row=0");
        // The rows are deleted after that read, so an old count would differ from a fresh one and
        // the refresh must count again.
        sql(SERVER + DB, "delete from ispushqueue where pushtype = 'H18'");
        String shown = ui("action=event&control=queuemonitor&event=refresh&show=pushqueuemonitor,queuemonitor");
        // The shown text is cut at the queuemonitor heading: the queue part is everything from it
        // on, and the push part lies between the two headings. substring throws if the push
        // heading comes later.
        String queue = shown.substring(shown.indexOf("bean queuemonitor:"));
        String push = shown.substring(shown.indexOf("bean pushqueuemonitor:"), shown.indexOf("bean queuemonitor:"));
        // The push total must equal a count taken now, and the queue total only has to start with
        // a digit.
        assertTrue(push.contains("TOTALCOUNT: " + query("select count(*) from ispushqueue") + "\n") && queue.matches("(?s).*TOTALCOUNT: \\d.*"), shown);
    }

    @Test
    void reconcileDialogQueuesJobs() throws Exception {
        // Catalog H12REC under H12DLG and an asset of the same number at site H12S, so the
        // reconcile has a record to work on.
        sql(SERVER + DB, "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy, revision, initialized)"
                        + " select nextval('maxseq'), " + PROFILE + ", 'H12REC', 'ASSET', 'UNPARTITIONED', 'EVENT', 1, 1",
                "insert into asset (assetuid, assetnum, siteid, status) values (nextval('maxseq'), 'H12REC', 'H12S', 'OPERATING')");
        String catalog = "(select catalogid from iscatalog where catalog = 'H12REC')";
        openProfile("NOTIFYADM", "H12DLG");
        // Picks row 0 of the catalog control with that id before opening the reconcile dialog from
        // it.
        ui("action=select&control=1322004597593&rows=0");
        ui("action=event&control=1322004597593&event=catalogreconcile");
        assertTrue(ui("action=event&control=catalogreconcile&event=dialogok").contains("closed: catalogreconcile"));
        // the queue takes the job at once; what it leaves is a record job, waiting, failed or done
        String count = "select (select count(*) from iscatalogjobqueue where catalogid = " + catalog + ") + (select count(*) from iscatalogdata where catalogid = " + catalog + ")";
        // Polls up to 50 times, 200 ms apart (about ten seconds), until queued jobs plus catalog
        // data rows for the catalog come to more than zero.
        for (int i = 0; i < 50 && "0".equals(query(count)); i++) Thread.sleep(200);
        assertTrue(Integer.parseInt(query(count)) > 0);
        // Removes the jobs, data and asset this test made.
        sql(SERVER + DB, "delete from iscatalogjobqueue where catalogid = " + catalog, "delete from iscatalogdata where catalogid = " + catalog,
                "delete from asset where assetnum = 'H12REC'");
    }

    @Test
    void createAssetFormRunsUpToTheLicence() throws Exception {
        // Site H12S and device H12AST, whose profiles field holds H12DLG between bars, so the
        // device belongs to that profile.
        sql(SERVER + DB, "insert into site (siteid, siteuid) values ('H12S', nextval('maxseq'))",
                "insert into isdevice (deviceid, serialnum, name, os, active, profiles) values (nextval('maxseq'), 'H12AST', 'h12', 'Java', 1, '|H12DLG|')");
        openProfile("NOTIFYADM", "H12DLG");
        ui("action=event&control=devices&event=createasset");
        // createasset asks a question first, and answering yes opens the form.
        assertTrue(ui("action=answer&answer=yes").contains("opened: createassetform"));
        // An unknown site is refused at once with a message naming the value and the attribute.
        assertTrue(ui("action=set&control=createassetform&attr=SITEID&value=NOSITE").contains("message: NOSITE is not a valid value of SITEID."));
        // Sets both attributes in one request to the form.
        ui("action=set&control=createassetform&attr=ASSETNUM&value=H12AST&attr=SITEID&value=H12S");
        // the asset is made and the device names it; the device's save is the licence's to allow
        String ok = ui("action=event&control=createassetform&event=dialogok&show=devices");
        // The asset is made, so ASSETID is not blank, while the device save is refused without a
        // licence.
        assertTrue(ok.contains("message: No licence is installed.") && !ok.contains("ASSETID: \n"), ok);
        // Cancels the form so it is not left open.
        ui("action=event&control=createassetform&event=dialogcancel");
    }

    @Test
    void adminRunsUploadedLiveUtility() throws Exception {
        String name = EchoUtil.class.getName();
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // The jar holds only EchoUtil's class entry, with no descriptor, copied one byte at a time
        // until read returns -1.
        try (JarOutputStream out = new JarOutputStream(jar); InputStream in = EchoUtil.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
            out.putNextEntry(new ZipEntry(name.replace('.', '/') + ".class"));
            for (int b; (b = in.read()) >= 0; ) out.write(b);
        }
        // Each jar byte becomes two lowercase hex digits, so byte 10 becomes "0a"; decode with
        // 'hex' turns them back into bytes in the data column.
        StringBuilder hex = new StringBuilder();
        for (byte b : jar.toByteArray()) hex.append(String.format("%02x", b));
        sql(SERVER + DB, "insert into isnotifyjars (notifyjarsid, name, active, sequence, data) values (nextval('maxseq'), 'h12.jar', 1, 1, decode('" + hex + "', 'hex'))");
        openProfile("NOTIFY", "H12DLG");
        // The cache is reset through its dialog before the liveutil rows are searched for the
        // stored jar's class.
        ui("action=event&event=resetcache");
        ui("action=event&control=resetcache&event=dialogreset");
        // Moves down the liveutil rows until one names EchoUtil, failing if none of rows 0 to 20
        // does; the matching row is left current for the set below.
        for (int row = 0; !ui("action=row&control=liveutil&row=" + row + "&show=liveutil").contains("NAME: " + name); row++) assertTrue(row < 20);
        ui("action=set&control=liveutil&attr=PARAMS&value=hello");
        // EchoUtil appends " from " and the user's name, so hello run as MAXADMIN gives this
        // result.
        assertTrue(ui("action=event&control=liveutil&event=runUtil&show=liveutil").contains("RESULT: hello from MAXADMIN"));
        // Removes the stored jar row.
        sql(SERVER + DB, "delete from isnotifyjars where name = 'h12.jar'");
    }

    /** A live utility as an administrator uploads one in a jar. */
    public static class EchoUtil implements InformerLiveUtil {
        @Override
        public String invoke(MXLogger logger, UserInfo userInfo, String args) {
            // With args "hello" and user MAXADMIN this returns "hello from MAXADMIN".
            return args + " from " + userInfo.getUserName();
        }

        @Override
        public String getDescription() {
            return "Echo";
        }

        @Override
        public String getDefaultParams() {
            return "";
        }
    }
}
