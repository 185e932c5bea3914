/*
 * Tests the built-in mobile commands as sent over the SOAP web services. setValuesOnNotificationOf
 * seeds a profile linked to SETVALUES, its members, a device, an asset and the owner's
 * notification on that asset. It then logs in as the device and sends SETVALUES.
 * sendUnknownCommandRaisingServiceRequest sends a nonexistent command from the self-test device.
 * Around that call it sets the informer.onerror properties, so that a service request and,
 * optionally, a workflow follow. The last test checks that the WORKFLOW command's stored sample
 * parses as XML.
 */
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
        // Runs once for the class, because each test calls the services of the host this starts.
        StartedHost.start();
    }

    @Test
    void setValuesCommandChangesTheRecord() throws Exception {
        // Here the owner is MAXADMIN, the same user who logs in, so the command applies to that
        // user's own notification.
        String answer = setValuesOnNotificationOf("MAXADMIN", "CMDPROF");
        assertTrue(answer.startsWith("200"), answer);
        // The description changes from "before" to the "after" sent in the command.
        assertEquals("after", query("select description from asset where assetnum = 'CMDPROFASSET'"));
    }

    @Test
    void commandOnAnotherMembersNotificationLeavesTheRecord() throws Exception {
        // The notification belongs to H25OTHER while MAXADMIN sends the command, so the answer is
        // ignored and only the record is checked.
        setValuesOnNotificationOf("H25OTHER", "H25PROF");
        assertEquals("before", query("select description from asset where assetnum = 'H25PROFASSET'"));
    }

    /**
     * A profile with SETVALUES linked, its members MAXADMIN and the owner, a device, and the owner's notification on an
     * asset; MAXADMIN logs in on the device and sends SETVALUES for that notification. The answer.
     */
    private static String setValuesOnNotificationOf(String owner, String profile) throws Exception {
        // The profile and owner are spliced into SQL literals and must hold no quote. select
        // distinct collapses MAXADMIN and the owner into one member row when they are the same
        // user. The device lists the profile between bars and uses the serial profile + "-DEV".
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, active) values (nextval('maxseq'), '" + profile + "', 'ASSET', 1)",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), notifyid, u, 1, 0"
                        + " from isnotify, (select distinct u from (values ('MAXADMIN'), ('" + owner + "')) w(u)) v where notifynum = '" + profile + "'",
                "insert into isdevice (deviceid, serialnum, name, os, active, profiles) values (nextval('maxseq'), '" + profile + "-DEV', '" + profile
                        + " device', 'Java', 1, '|" + profile + "|')",
                "insert into isnotifycommandlink (notifycommandlinkid, notifyid, notifycommandid) select nextval('maxseq'), n.notifyid, c.notifycommandid"
                        + " from isnotify n, isnotifycommand c where n.notifynum = '" + profile + "' and c.name = 'SETVALUES'",
                "insert into asset (assetuid, assetnum, siteid, description) values (nextval('maxseq'), '" + profile + "ASSET', 'BEDFORD', 'before')",
                "insert into isusernotification (usernotificationid, userid, notifyid, objectname, recordid, active, sequence) select nextval('maxseq'), '" + owner
                        + "', notifyid, 'ASSET', (select assetuid from asset where assetnum = '" + profile + "ASSET'), 1, 1 from isnotify where notifynum = '" + profile + "'");
        // The name and serial match the device seeded above, so the login binds to that device.
        String login = soapLogin(profile + " device", profile + "-DEV", StartedHost.extras(profile));
        // The notification is found through the asset's uid. The command XML, wrapped in CDATA,
        // sets DESCRIPTION to "after" as a STRING.
        return soap("notifyexecuteCommand", "<notificationId>" + query("select usernotificationid from isusernotification where recordid = (select assetuid"
                + " from asset where assetnum = '" + profile + "ASSET')") + "</notificationId><sessionKey>" + login + "</sessionKey><profile>" + profile
                + "</profile><command>SETVALUES</command><commandXML><![CDATA[<command name=\"SETVALUES\" xmlns=\"http://www.vallezo.com/maximo/notify\">"
                + "<values><value><attribute>DESCRIPTION</attribute><value>after</value><type>STRING</type></value></values></command>]]></commandXML>"
                + "<isCompressed>false</isCompressed>");
    }

    @Test
    void failedCommandWithoutGuidRaisesServiceRequest() throws Exception {
        // A null process sets only informer.onerror.createsr, so a service request is raised but
        // no workflow is started.
        sendUnknownCommandRaisingServiceRequest("H18NOSUCH", null);
        // Exactly one service request must carry the description "Error executing command "
        // followed by the command name and more text.
        assertEquals("1", query("select count(*) from sr where description like 'Error executing command H18NOSUCH %'"));
    }

    @Test
    void failedCommandStartsTheWorkflowOnItsServiceRequest() throws Exception {
        // A minimal workflow H28SRWF, revision 1, on SR: a START node 1 and a STOP node 2, joined
        // by positive action 1 from node 1 to node 2.
        sql(SERVER + DB, "insert into wfprocess (wfprocessid, processname, processrev, objectname, active) values (nextval('maxseq'), 'H28SRWF', 1, 'SR', 1)",
                "insert into wfnode (wfnodeid, processname, processrev, nodeid, nodetype, title) values (nextval('maxseq'), 'H28SRWF', 1, 1, 'START', 'Start'),"
                        + " (nextval('maxseq'), 'H28SRWF', 1, 2, 'STOP', 'Stop')",
                "insert into wfaction (wfactionid, actionid, processname, processrev, ownernodeid, membernodeid, ispositive) values (nextval('maxseq'), 1, 'H28SRWF', 1, 1, 2, 1)");
        sendUnknownCommandRaisingServiceRequest("H28NOSUCH", "H28SRWF");
        // string_agg over every instance of the process on that request; exactly "SR" means one
        // instance, since two would give "SR,SR".
        assertEquals("SR", query("select string_agg(ownertable, ',') from wfinstance where processname = 'H28SRWF' and ownerid ="
                + " (select ticketuid from sr where description like 'Error executing command H28NOSUCH %')"));
    }

    /**
     * The self-test device sends a command that doesn't exist, with a service request raised on error and, when a
     * process is named, that workflow started on it.
     */
    private static void sendUnknownCommandRaisingServiceRequest(String command, String wfProcess) throws Exception {
        // Logs in as the self-test device with serial 0001 on TRYPROF before any error properties
        // are set.
        String login = soapLogin("Informer Self Test", "0001", StartedHost.extras("TRYPROF"));
        System.setProperty("informer.onerror.createsr", "1");
        // The process property is set only when one is named, so a null process never starts a
        // workflow.
        if (wfProcess != null) System.setProperty("informer.onerror.wfprocess", wfProcess);
        try {
            // notificationId -1 together with a command name that doesn't exist makes the call
            // fail, which triggers the error handling under test.
            soap("notifyexecuteCommand", "<notificationId>-1</notificationId><sessionKey>" + login + "</sessionKey><profile>TRYPROF</profile><command>"
                    + command + "</command><commandXML><![CDATA[<command name=\"" + command + "\"/>]]></commandXML><isCompressed>false</isCompressed>");
        } finally {
            // Both properties are cleared even if the call throws. Clearing the process property
            // when it was never set has no effect.
            System.clearProperty("informer.onerror.createsr");
            System.clearProperty("informer.onerror.wfprocess");
        }
    }

    @Test
    void workflowSampleStoredAtStartIsWellFormed() throws Exception {
        // the start registers the commands in the background
        String sample = MobileFixture.await("select sample from isnotifycommand where name = 'WORKFLOW'");
        // parse throws on XML that is not well-formed. A null sample also fails, because the
        // StringReader is built inside the lambda. The sample is shown as the failure message.
        assertDoesNotThrow(() -> DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(sample))), sample);
    }

}
