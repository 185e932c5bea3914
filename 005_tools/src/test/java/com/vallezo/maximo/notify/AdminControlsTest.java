/*
 * Drives the running host through its UI helper as an administrator would, and checks the text
 * that comes back. The checks cover the licence detail and the user profiles shown for a profile,
 * a live utility uploaded in a jar and then run, and the message given when catalog reconciliation
 * starts. Each test relies on the host started once in start, and some write rows through sql
 * before opening the profile they concern. The upload test builds its jar in memory from the
 * compiled Upper class, so the class that is run is the one defined here.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.StartedHost.DB;
import static com.vallezo.maximo.notify.StartedHost.SERVER;
import static com.vallezo.maximo.notify.StartedHost.openProfile;
import static com.vallezo.maximo.notify.StartedHost.sql;
import static com.vallezo.maximo.notify.StartedHost.ui;
import static com.vallezo.maximo.notify.StartedHost.upload;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vallezo.maximo.notify.util.InformerLiveUtil;

import psdi.security.UserInfo;
import psdi.util.logging.MXLogger;

/** What the apps show and run beside a profile's configuration: licence, members' profiles, live utilities, reconciliation. */
class AdminControlsTest {

    /** A live utility as an administrator uploads it in an extension jar. */
    public static class Upper implements InformerLiveUtil {
        /**
         * Returns the argument in upper case, so a run can be told apart from its input: "hello"
         * comes back as "HELLO".
         */
        public String invoke(MXLogger logger, UserInfo userInfo, String argString) {
            return argString.toUpperCase();
        }

        public String getDescription() {
            return "Upper case";
        }

        /**
         * Default parameter string for the utility; the test sets PARAMS before running, so this
         * value is not the one run.
         */
        public String getDefaultParams() {
            return "abc";
        }
    }

    /**
     * Starts the host before any test in this class runs.
     */
    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
    }

    @Test
    void adminSeesLicenceDetailsAndUserProfiles() throws Exception {
        // The outputs of opening TRYPROF and of showing row 0 of licensedetail are joined, so the
        // version line may be found in either.
        String shown = openProfile("NOTIFYADM", "TRYPROF") + ui("action=row&control=licensedetail&row=0&show=licensedetail");
        assertTrue(shown.contains("INFVERSION: Examplesoft Mobile Informer v6.4.0 Release V6401-03"), shown);
        // The regex keeps only the count after "row 0 of", so "row 0 of 4" gives 4 rows; without a
        // match the whole text is left and parseInt throws.
        int rows = Integer.parseInt(ui("action=row&control=userprofiles&row=0&show=userprofiles").replaceAll("(?s).*row 0 of (\\d+).*", "$1"));
        boolean found = false;
        // Rows are shown one at a time until one lists TRYPROF among its profiles with MAXADMIN as
        // its user, stopping at the first hit.
        for (int i = 0; i < rows && !found; i++) {
            found = ui("action=row&control=userprofiles&row=" + i + "&show=userprofiles").matches("(?s).*PROFILES: [^\n]*TRYPROF.*USERID: MAXADMIN\n.*");
        }
        assertTrue(found);
    }

    @Test
    void adminRunsUploadedLiveUtility() throws Exception {
        // Resource path of Upper's compiled class, for example
        // com/vallezo/maximo/notify/AdminControlsTest$Upper.class, used both to read the class and
        // as its entry name in the jar.
        String entry = Upper.class.getName().replace('.', '/') + ".class";
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar); InputStream in = Upper.class.getClassLoader().getResourceAsStream(entry)) {
            // The jar carries a commands descriptor in the given namespace, holding no commands,
            // beside the class entry.
            out.putNextEntry(new ZipEntry("META-INF/informer-commands.xml"));
            out.write("<commands xmlns=\"http://www.vallezo.com/maximo/notify\"/>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry(entry));
            byte[] b = new byte[8192];
            // Copies the class bytes in 8 KB chunks; read returns -1 at end of stream, and a 0
            // would also end the loop.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
        try {
            openProfile("NOTIFY", "TRYPROF");
            assertTrue(upload("importjarfile", "importcmd", "h13upper.jar", jar.toByteArray())
                    .contains("message: File h13upper.jar was imported."));
            // the classes of the jar are loaded again once its save is committed
            int row = -1;
            // Polls up to 50 times, 100 ms apart (about five seconds), reopening the profile each
            // time and searching the first three liveutil rows for Upper's name.
            for (int i = 0; i < 50 && row < 0; i++) {
                openProfile("NOTIFY", "TRYPROF");
                for (int r = 0; r < 3 && row < 0; r++) if (ui("action=row&control=liveutil&row=" + r).contains("NAME: " + Upper.class.getName() + "\n")) row = r;
                if (row < 0) Thread.sleep(100);
            }
            // PARAMS is set on the liveutil row shown last, which is the found row when the loop
            // ends on a hit.
            ui("action=set&control=liveutil&attr=PARAMS&value=hello");
            String run = ui("action=event&control=liveutil&event=runUtil");
            // Upper turns hello into HELLO, so this result shows that the uploaded class ran.
            assertTrue(run.contains("RESULT: HELLO\n"), run);
        } finally {
            // Removes the uploaded jar even when a check fails, so later runs start without it.
            sql(SERVER + DB, "delete from isnotifyjars where name = 'h13upper.jar'");
        }
    }

    @Test
    void adminIsToldReconciliationStarted() throws Exception {
        // Makes an inactive profile RECPROF on ASSET and an initialized EVENT catalog under it,
        // linked through the profile's notifynum.
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, active) values (nextval('maxseq'), 'RECPROF', 'ASSET', 0)",
                "insert into iscatalog (catalogid, notifyid, catalog, objectname, partitiontype, strategy, revision, initialized)"
                        + " select nextval('maxseq'), notifyid, 'H13RECON', 'ASSET', 'UNPARTITIONED', 'EVENT', 1, 1 from isnotify where notifynum = 'RECPROF'");
        openProfile("NOTIFY", "RECPROF");
        // Picks row 0 of the control with that id, then opens the reconcile dialog and executes
        // it.
        ui("action=select&control=1292336901484&rows=0");
        ui("action=event&event=catalogreconcile");
        String told = ui("action=event&control=catalogreconcile&event=execute");
        assertTrue(told.contains("message: Reconcile: Reconciliation of the selected catalogs has started.\n"), told);
        // The message must come with its placeholder filled in.
        assertFalse(told.contains("{0}"));
    }
}
