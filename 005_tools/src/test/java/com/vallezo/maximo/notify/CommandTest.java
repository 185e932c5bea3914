package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.StartedHost.SERVER;
import static com.vallezo.maximo.notify.StartedHost.DB;
import static com.vallezo.maximo.notify.StartedHost.query;
import static com.vallezo.maximo.notify.StartedHost.soap;
import static com.vallezo.maximo.notify.StartedHost.soapLogin;
import static com.vallezo.maximo.notify.StartedHost.sql;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/** The built-in commands as a mobile client runs them over the web services, and as the start registers them. */
class CommandTest {

    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
    }

    @Test
    void setValuesCommandChangesTheRecord() throws Exception {
        // a member, their device and a notification on an asset, and the command linked to the profile
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, active) values (nextval('maxseq'), 'CMDPROF', 'ASSET', 1)",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), notifyid, 'MAXADMIN', 1, 0 from isnotify where notifynum = 'CMDPROF'",
                "insert into isdevice (deviceid, serialnum, name, os, active, profiles) values (nextval('maxseq'), 'CMD-DEV', 'Command device', 'Java', 1, '|CMDPROF|')",
                "insert into isnotifycommandlink (notifycommandlinkid, notifyid, notifycommandid) select nextval('maxseq'), n.notifyid, c.notifycommandid"
                        + " from isnotify n, isnotifycommand c where n.notifynum = 'CMDPROF' and c.name = 'SETVALUES'",
                "insert into asset (assetuid, assetnum, siteid, description) values (nextval('maxseq'), 'CMDASSET', 'BEDFORD', 'before')",
                "insert into isusernotification (usernotificationid, userid, notifyid, objectname, recordid, active, sequence) select nextval('maxseq'), 'MAXADMIN',"
                        + " notifyid, 'ASSET', (select assetuid from asset where assetnum = 'CMDASSET'), 1, 1 from isnotify where notifynum = 'CMDPROF'");
        String login = soapLogin("Command device", "CMD-DEV", "<extras xmlns=\"http://www.vallezo.com/maximo/notify\"><notification>CMDPROF</notification></extras>");
        String answer = soap("notifyexecuteCommand", "<notificationId>" + query("select usernotificationid from isusernotification where objectname = 'ASSET'"
                + " and recordid = (select assetuid from asset where assetnum = 'CMDASSET')") + "</notificationId>"
                + "<sessionKey>" + login + "</sessionKey><profile>CMDPROF</profile><command>SETVALUES</command>"
                + "<commandXML><![CDATA[<command name=\"SETVALUES\" xmlns=\"http://www.vallezo.com/maximo/notify\"><values><value><attribute>DESCRIPTION</attribute>"
                + "<value>after</value><type>STRING</type></value></values></command>]]></commandXML><isCompressed>false</isCompressed>");
        assertTrue(answer.startsWith("200"), answer);
        assertEquals("after", query("select description from asset where assetnum = 'CMDASSET'"));
    }

    @Test
    void commandOnAnotherMembersNotificationLeavesTheRecord() throws Exception {
        // MAXADMIN and H25OTHER are members of one profile with SETVALUES; the notification is H25OTHER's
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, active) values (nextval('maxseq'), 'H25PROF', 'ASSET', 1)",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), notifyid, u, 1, 0"
                        + " from isnotify, (values ('MAXADMIN'), ('H25OTHER')) v(u) where notifynum = 'H25PROF'",
                "insert into isdevice (deviceid, serialnum, name, os, active, profiles) values (nextval('maxseq'), 'H25-DEV', 'H25 device', 'Java', 1, '|H25PROF|')",
                "insert into isnotifycommandlink (notifycommandlinkid, notifyid, notifycommandid) select nextval('maxseq'), n.notifyid, c.notifycommandid"
                        + " from isnotify n, isnotifycommand c where n.notifynum = 'H25PROF' and c.name = 'SETVALUES'",
                "insert into asset (assetuid, assetnum, siteid, description) values (nextval('maxseq'), 'H25ASSET', 'BEDFORD', 'before')",
                "insert into isusernotification (usernotificationid, userid, notifyid, objectname, recordid, active, sequence) select nextval('maxseq'), 'H25OTHER',"
                        + " notifyid, 'ASSET', (select assetuid from asset where assetnum = 'H25ASSET'), 1, 1 from isnotify where notifynum = 'H25PROF'");
        String login = soapLogin("H25 device", "H25-DEV", StartedHost.extras("H25PROF"));
        soap("notifyexecuteCommand", "<notificationId>" + query("select usernotificationid from isusernotification where userid = 'H25OTHER'")
                + "</notificationId><sessionKey>" + login + "</sessionKey><profile>H25PROF</profile><command>SETVALUES</command>"
                + "<commandXML><![CDATA[<command name=\"SETVALUES\" xmlns=\"http://www.vallezo.com/maximo/notify\"><values><value><attribute>DESCRIPTION</attribute>"
                + "<value>after</value><type>STRING</type></value></values></command>]]></commandXML><isCompressed>false</isCompressed>");
        assertEquals("before", query("select description from asset where assetnum = 'H25ASSET'"));
    }

    @Test
    void failedCommandWithoutGuidRaisesServiceRequest() throws Exception {
        String login = soapLogin("Informer Self Test", "0001", StartedHost.extras("TRYPROF"));
        System.setProperty("informer.onerror.createsr", "1");
        try {
            soap("notifyexecuteCommand", "<notificationId>-1</notificationId><sessionKey>" + login
                    + "</sessionKey><profile>TRYPROF</profile><command>H18NOSUCH</command><commandXML><![CDATA[<command name=\"H18NOSUCH\"/>]]></commandXML>"
                    + "<isCompressed>false</isCompressed>");
        } finally {
            System.clearProperty("informer.onerror.createsr");
        }
        assertEquals("1", query("select count(*) from sr where description like 'Error executing command H18NOSUCH %'"));
    }

    @Test
    void workflowSampleStoredAtStartIsWellFormed() throws Exception {
        // the start registers the commands in the background
        String sample = MobileFixture.await("select sample from isnotifycommand where name = 'WORKFLOW'");
        assertDoesNotThrow(() -> DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(sample))), sample);
    }

}
