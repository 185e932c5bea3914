/*
 * Exercises file traffic between mobile clients and a running host through the member "notify"
 * service and the anonymous "notifypublic" service. start prepares shared state once: a member
 * profile and its session, a document type whose files land in a temporary folder, and a public
 * profile MOBPUB with one anonymous command and two resources. The tests then drive database
 * downloads, fragmented uploads, attachment reads and refused requests. Answers are checked by
 * substring, and uploaded bytes are checked by reading the folder directly. removeFolder empties
 * and deletes that folder after all tests have run.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.MobileFixture.await;
import static com.vallezo.maximo.notify.MobileFixture.call;
import static com.vallezo.maximo.notify.MobileFixture.exec;
import static com.vallezo.maximo.notify.MobileFixture.fragment;
import static com.vallezo.maximo.notify.MobileFixture.login;
import static com.vallezo.maximo.notify.MobileFixture.profile;
import static com.vallezo.maximo.notify.MobileFixture.value;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Files between mobile clients and the server: profile resources, uploads, attachments, and the public (anonymous) service. */
class MobileResourceTest {
    /**
     * Name of the member profile, also passed as resourceName when its database is fetched, since
     * the database resource is listed under this same name.
     */
    private static final String P = "MOBRES";
    /**
     * Session key from login(P) in start, shared by the member-side calls; the anonymous tests
     * make their own keys through publicLogin.
     */
    private static String session;
    /**
     * Temporary folder set as the MOBDOCS default path; uploads are read back from it and
     * removeFolder deletes it.
     */
    private static Path folder;

    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
        profile(P);
        session = login(P);
        // the host's document type whose files go to a folder of the test's own
        folder = Files.createTempDirectory("mobres");
        // Points MOBDOCS at the temporary folder, so a file sent with docType MOBDOCS is expected
        // at folder/filename, which is where the upload tests read it.
        exec("insert into doctypes (doctypesid, doctype, defaultfilepath) values (nextval('maxseq'), 'MOBDOCS', ?)", folder.toString());
        // a public profile, its anonymous user, an anonymous command and two resources of which one is public
        exec("insert into maxuser (userid, loginid, status, maxuserid) values ('MOBANON', 'mobanon', 'ACTIVE', nextval('maxseq'))");
        // anonymoususer holds the loginid 'mobanon' of the user inserted just above, not its
        // userid MOBANON.
        exec("insert into isnotify (notifyid, notifynum, app, active, anonymousaccess, anonymoususer) values (nextval('maxseq'), 'MOBPUB', 'MOBAPP', 1, 1, 'mobanon')");
        // Links only ECHO, flagged anonymous; SETVALUES gets no link, which is why the anonymous
        // run of it answers not found.
        exec("insert into isnotifycommandlink (notifycommandlinkid, notifyid, notifycommandid, isanonymous) select nextval('maxseq'), notifyid, notifycommandid, 1"
                + " from isnotify, isnotifycommand where notifynum = 'MOBPUB' and name = 'ECHO'");
        // The cross join with the two-row values list yields one row per resource: welcome with
        // isanonymous 1 and members with 0, both version 1 in EN and both holding the same base64
        // text as data.
        exec("insert into isnotifyresource (notifyresourceid, notifyid, name, resourcetype, version, langcode, data, isanonymous, createdate)"
                + " select nextval('maxseq'), notifyid, name, 'FILE', 1, 'EN', ?, a, now() from isnotify, (values ('welcome', 1), ('members', 0)) r(name, a)"
                + " where notifynum = 'MOBPUB'", base64("Welcome aboard"));
    }

    @AfterAll
    static void removeFolder() throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            // Files go first because Files.delete on the folder below fails while the folder still
            // has entries; the try-with-resources closes the listing stream.
            files.forEach(f -> f.toFile().delete());
        }
        Files.delete(folder);
    }

    /**
     * File data and fragments travel as base64 text of UTF-8 bytes, so every upload and every
     * seeded resource goes through here.
     */
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Answers the raw login reply, from which callers pull the session id with a regex; only the
     * profile varies, while the anonymous flag, language and platform are fixed.
     */
    private static String publicLogin(String profile) throws Exception {
        return call("notifypublic", "login", "profile", profile, "xml", "<login xmlns=\"http://www.vallezo.com/maximo/notify\">"
                + "<anonymous>true</anonymous><langcode>EN</langcode><platform>ANDROID</platform></login>");
    }

    /** A document the host holds as a file of the folder. */
    private static String document(String name, String text) throws Exception {
        // The bytes land in the folder first, and the docinfo row then points at that absolute
        // path with urltype FILE, the type the refused-transfer test shows the attachment download
        // requires.
        Files.write(folder.resolve(name), text.getBytes(StandardCharsets.UTF_8));
        exec("insert into docinfo (docinfoid, document, doctype, urltype, urlname) values (nextval('maxseq'), ?, 'MOBDOCS', 'FILE', ?)", name, folder.resolve(name).toString());
        // max picks the newest id for that name because ids come from maxseq, so a reused name
        // still returns the row just inserted.
        return value("select max(docinfoid) from docinfo where document = ?", name);
    }

    @Test
    void clientDownloadsTheProfilesSqliteDatabase() throws Exception {
        // Enables SQLite generation on the profile before the GENSQLITE event; the generation is
        // only queued, so the database version is taken from the awaited resource row rather than
        // from the event's reply.
        exec("update isnotify set generatesqlite = 1 where notifynum = ?", P);
        StartedHost.openProfile("NOTIFY", P);
        assertTrue(StartedHost.ui("action=event&event=GENSQLITE").contains("message: Generation of the SQLite database is queued."));
        String version = await("select r.version from isnotifyresource r join isnotify using (notifyid) where notifynum = ? and resourcetype = 'DATABASE'", P);
        String list = call("notify", "getAvailableResources", "sessionKey", session, "profile", P);
        assertTrue(list.contains("<name>MOBRES</name>") && list.contains("<type>DATABASE</type>"), list);
        // Reads the first 15 bytes of the database; a SQLite file starts with the header text
        // 'SQLite format 3', which is exactly 15 characters long.
        String head = call("notify", "getResource", "sessionKey", session, "profile", P, "resourceName", P, "langCode", "EN", "version", Integer.parseInt(version),
                "offset", 0, "length", 15);
        assertEquals("SQLite format 3", fragment(head));
    }

    @Test
    void clientUploadsFileInFragments() throws Exception {
        // The first fragment carries no fileId and complete false; its answer is the transfer id
        // that the next fragment sends back as fileId.
        String first = call("notify", "sendFile", "sessionKey", session, "userNotificationId", 0, "fileData", base64("Hello "), "docType", "MOBDOCS",
                "filename", "note.txt", "description", "A note", "complete", false, "isCompressed", false);
        // With complete true the transfer closes and the answer is the docinfo id, so the file
        // must hold 'Hello ' followed by 'world'.
        String docinfo = call("notify", "sendFile", "sessionKey", session, "userNotificationId", 0, "fileData", base64("world"), "fileId", first,
                "docType", "MOBDOCS", "filename", "note.txt", "description", "A note", "complete", true, "isCompressed", false);
        // document and description are joined with a space, so one assertion checks both columns.
        assertEquals("note.txt A note", value("select document || ' ' || description from docinfo where docinfoid = ?", Long.parseLong(docinfo)));
        assertEquals("Hello world", new String(Files.readAllBytes(folder.resolve("note.txt")), StandardCharsets.UTF_8));
    }

    @Test
    void clientDownloadsAttachedDocumentInFragments() throws Exception {
        String id = document("manual.txt", "Read the manual");
        // Offset 5 of 'Read the manual' skips 'Read ', and maxBytes 3 then takes 'the'.
        assertEquals("the", fragment(call("notify", "getAttachedDocument", "sessionKey", session, "docinfoId", Long.parseLong(id), "offset", 5, "maxBytes", 3)));
    }

    @Test
    void anonymousClientRunsAnonymousCommand() throws Exception {
        // (?s) lets .* span line breaks, so the whole reply collapses to the sessionid text; a
        // reply without that element comes back unchanged and would be used as the key as it is.
        String key = publicLogin("MOBPUB").replaceAll("(?s).*<sessionid>(.*)</sessionid>.*", "$1");
        // The assertion expects ECHO to answer with nothing but the msg text.
        assertEquals("hi there", call("notifypublic", "executeCommand", "sessionId", key, "profile", "MOBPUB", "command", "ECHO",
                "xml", "<command xmlns=\"http://www.vallezo.com/maximo/notify\"><msg>hi there</msg></command>", "isCompressed", false));
        // a command the profile offers to members only
        assertTrue(call("notifypublic", "executeCommand", "sessionId", key, "profile", "MOBPUB", "command", "SETVALUES", "xml", "<command/>", "isCompressed", false)
                .contains("Command SETVALUES not found."));
    }

    @Test
    void anonymousClientGetsPublicResourcesAndExchangesFiles() throws Exception {
        String key = publicLogin("MOBPUB").replaceAll("(?s).*<sessionid>(.*)</sessionid>.*", "$1");
        // Only welcome is anonymous, so the list must contain it and must not mention members at
        // all.
        String list = call("notifypublic", "getAvailableResources", "sessionId", key, "profile", "MOBPUB");
        assertTrue(list.contains("<name>welcome</name>") && !list.contains("members"), list);
        // Offset 8 of 'Welcome aboard' skips 'Welcome ', and a length of 100, far past the 14-byte
        // end, still yields just 'aboard'.
        assertEquals("aboard", fragment(call("notifypublic", "getResource", "sessionId", key, "profile", "MOBPUB", "resource", "welcome", "langCode", "EN",
                "version", 1, "offset", 8, "length", 100)));
        // The public service names its parameters fragment, fileName, docInfoId and length, where
        // the member service uses fileData, filename, docinfoId and maxBytes.
        String docinfo = call("notifypublic", "sendFile", "sessionId", key, "fragment", base64("public note"), "docType", "MOBDOCS", "fileName", "pub.txt",
                "description", "From a visitor", "complete", true, "isCompressed", false);
        // The first 6 bytes of 'public note' give 'public', which shows that the anonymous upload
        // stored its bytes.
        assertEquals("public", fragment(call("notifypublic", "getAttachedDocument", "sessionId", key, "docInfoId", Long.parseLong(docinfo), "offset", 0, "length", 6)));
    }

    @Test
    void followUpFragmentsNeedNoFileName() throws Exception {
        // Both services are checked the same way: a follow-up fragment that carries fileId but no
        // file name must still complete under the name given by the first fragment.
        String first = call("notify", "sendFile", "sessionKey", session, "userNotificationId", 0, "fileData", base64("Member "), "docType", "MOBDOCS",
                "filename", "member.txt", "description", "", "complete", false, "isCompressed", false);
        String member = call("notify", "sendFile", "sessionKey", session, "userNotificationId", 0, "fileData", base64("part"), "fileId", first, "docType", "MOBDOCS",
                "description", "", "complete", true, "isCompressed", false);
        // A bare number means the transfer completed and answered a docinfo id rather than an
        // error text.
        assertTrue(member.matches("[0-9]+"), member);
        String key = publicLogin("MOBPUB").replaceAll("(?s).*<sessionid>(.*)</sessionid>.*", "$1");
        String pub = call("notifypublic", "sendFile", "sessionId", key, "fragment", base64("Public "), "docType", "MOBDOCS", "fileName", "visitor.txt",
                "description", "", "complete", false, "isCompressed", false);
        String visitor = call("notifypublic", "sendFile", "sessionId", key, "fragment", base64("part"), "fileId", pub, "docType", "MOBDOCS", "description", "",
                "complete", true, "isCompressed", false);
        assertTrue(visitor.matches("[0-9]+"), visitor);
        // The contents show that each second fragment was appended to the file named by its first
        // fragment.
        assertEquals("Member part", new String(Files.readAllBytes(folder.resolve("member.txt")), StandardCharsets.UTF_8));
        assertEquals("Public part", new String(Files.readAllBytes(folder.resolve("visitor.txt")), StandardCharsets.UTF_8));
    }

    @Test
    void fileTransfersThatAreRefused() throws Exception {
        // Extension checking for sendFile is on only inside the try; the finally clears both
        // properties so later uploads run without the validator.
        System.setProperty("informer.sendfile.validator", "com.vallezo.maximo.notify.security.datavalidator.InformerAllowedExtensionsValidator");
        System.setProperty("informer.sendfile.allowedFileExtensions", "txt,pdf");
        try {
            // The exe extension is not among txt and pdf, so this single complete fragment is
            // refused.
            assertTrue(call("notify", "sendFile", "sessionKey", session, "userNotificationId", 0, "fileData", base64("MZ"), "docType", "MOBDOCS",
                    "filename", "tool.exe", "description", "", "complete", true, "isCompressed", false).contains("doclink#errordoclinkinvalidextension"));
        } finally {
            System.clearProperty("informer.sendfile.validator");
            System.clearProperty("informer.sendfile.allowedFileExtensions");
        }
        // a fragment of a transfer the server does not know, a document that is not there, a document that is no file
        assertTrue(call("notify", "sendFile", "sessionKey", session, "userNotificationId", 0, "fileData", base64("x"), "fileId", "no-such-file",
                "docType", "MOBDOCS", "filename", "a.txt", "description", "", "complete", true, "isCompressed", false).contains("informer#fileIdNotFound"));
        // The test relies on no docinfo row having id 1.
        assertTrue(call("notify", "getAttachedDocument", "sessionKey", session, "docinfoId", 1, "offset", 0, "maxBytes", 3).contains("DOCINFO_NOT_FOUND"));
        // A URL-type document, whose id max(docinfoid) picks up right after the insert.
        exec("insert into docinfo (docinfoid, document, doctype, urltype, urlname) values (nextval('maxseq'), 'site', 'MOBDOCS', 'URL', 'http://127.0.0.1/')");
        assertTrue(call("notify", "getAttachedDocument", "sessionKey", session, "docinfoId", Long.parseLong(value("select max(docinfoid) from docinfo")),
                "offset", 0, "maxBytes", 3).contains("URLTYPE is not `FILE`"));
    }

    @Test
    void publicRequestsThatAreRefused() throws Exception {
        // Unlike MOBPUB, P is given no anonymousaccess in start, and an anonymous login on it must
        // answer ERROR.
        assertTrue(publicLogin(P).contains("<responsecode>ERROR</responsecode>"));
        String key = publicLogin("MOBPUB").replaceAll("(?s).*<sessionid>(.*)</sessionid>.*", "$1");
        // members has isanonymous 0, so the anonymous session may not fetch it even from its own
        // public profile.
        assertTrue(call("notifypublic", "getResource", "sessionId", key, "profile", "MOBPUB", "resource", "members", "langCode", "EN", "version", 1,
                "offset", 0, "length", 10).contains("informer#invalidProfileResource"));
        // an anonymous session on the members' service
        assertTrue(call("notify", "getAvailableResources", "sessionKey", key, "profile", "MOBPUB").endsWith("[informer:unauthorizedSession]"));
    }
}
