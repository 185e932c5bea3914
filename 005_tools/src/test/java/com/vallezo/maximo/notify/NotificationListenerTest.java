/*
 * Checks that a single listener registration spanning two profiles reports the pending
 * notification of each. The test seeds two active profiles with MAXADMIN as member, a device
 * listing both profiles, and one active notification per profile. It then logs the device in over
 * SOAP and registers the listener for both profiles at once.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.StartedHost.SERVER;
import static com.vallezo.maximo.notify.StartedHost.DB;
import static com.vallezo.maximo.notify.StartedHost.soap;
import static com.vallezo.maximo.notify.StartedHost.soapLogin;
import static com.vallezo.maximo.notify.StartedHost.sql;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A mobile client listening for its pending notifications over the web services. */
class NotificationListenerTest {

    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
    }

    @Test
    void listenerOnTwoProfilesGetsTheNotificationsOfEach() throws Exception {
        // two profiles with the member, a device on both and a notification on each
        sql(SERVER + DB, "insert into isnotify (notifyid, notifynum, app, active) values (nextval('maxseq'), 'LSN1', 'ASSET', 1), (nextval('maxseq'), 'LSN2', 'ASSET', 1)",
                "insert into isnotifyuser (notifyuserid, notifyid, userid, active, disabled) select nextval('maxseq'), notifyid, 'MAXADMIN', 1, 0 from isnotify where notifynum like 'LSN_'",
                "insert into isdevice (deviceid, serialnum, name, os, active, profiles) values (nextval('maxseq'), 'LSN-DEV', 'Listening device', 'Java', 1, '|LSN1|LSN2|')",
                "insert into isusernotification (usernotificationid, userid, notifyid, objectname, recordid, active, sequence)"
                        + " select nextval('maxseq'), 'MAXADMIN', notifyid, 'ASSET', 1, 1, 1 from isnotify where notifynum like 'LSN_'");
        // The extras name both profiles, matching the pipe-delimited profiles column of the device
        // row.
        String login = soapLogin("Listening device", "LSN-DEV", "<extras xmlns=\"http://www.vallezo.com/maximo/notify\"><notification>LSN1</notification>"
                + "<notification>LSN2</notification></extras>");
        // Both profiles go as repeated profiles elements in one registration, so one answer has to
        // cover LSN1 and LSN2.
        String events = soap("notifyregisterListener", "<sessionKey>" + login + "</sessionKey>"
                + "<sequence>0</sequence><profiles>LSN1</profiles><profiles>LSN2</profiles><timeout>0</timeout><refreshOnly>true</refreshOnly>");
        // The notification XML arrives escaped inside the SOAP reply, hence the match on the &gt;
        // and &lt; forms around each name.
        assertTrue(events.contains("notificationname&gt;LSN1&lt;") && events.contains("notificationname&gt;LSN2&lt;"), events);
    }

}
