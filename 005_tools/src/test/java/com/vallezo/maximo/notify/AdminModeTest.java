/*
 * Checks that turning the host's admin mode on removes an open session and refuses new logins, and
 * turns it off again afterwards. A session is opened through the OSLC self-test driver and its row
 * is seen in issession. Admin mode is then set over HTTP, and the test waits for the row to go
 * before checking the refused login and the server-info status.
 */
package com.vallezo.maximo.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.vallezo.maximo.notify.StartedHost.base;
import static com.vallezo.maximo.notify.StartedHost.extras;
import static com.vallezo.maximo.notify.StartedHost.http;
import static com.vallezo.maximo.notify.StartedHost.query;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vallezo.maximo.notify.selftest.OslcSelfTestDriver;
import com.vallezo.maximo.notify.xml.NotificationSession;

/** The host's admin mode switched while the program runs, as its administrator switches it. */
class AdminModeTest {

    @BeforeAll
    static void start() throws Exception {
        StartedHost.start();
    }

    @Test
    void adminModeWipesSessionsAndRefusesLogins() throws Exception {
        OslcSelfTestDriver client = new OslcSelfTestDriver(base + "/maximo/oslc/service/notify", true, false);
        String key = client.login("maxadmin", "maxadmin", extras("TRYPROF")).getSessionId();
        // The new session's key has exactly one row before admin mode is switched on.
        assertEquals("1", query("select count(*) from issession where sessionkey = '" + key + "'"));
        try {
            assertEquals("200 on\n", http("POST", "/maximo/adminmode", "mode=on"));
            // the add-on's monitor looks every 10 seconds
            for (int i = 0; i < 30 && query("select sessionkey from issession where sessionkey = '" + key + "'") != null; i++) Thread.sleep(1000);
            // Thirty one-second waits leave room for about three passes of the monitor before the
            // row must be gone.
            assertNull(query("select sessionkey from issession where sessionkey = '" + key + "'"));
            NotificationSession refused = client.login("maxadmin", "maxadmin", extras("TRYPROF"));
            assertEquals("ADMIN_MODE", refused.getErrorCode());
            // Server info reports the same state without a login.
            assertTrue(http("POST", "/maximo/oslc/service/notifyinfo?lean=1&action=wsmethod:getServerInfo", "").contains("<status>ADMIN_MODE</status>"));
        } finally {
            // Admin mode is turned off even if a check fails, so later logins are not refused.
            assertEquals("200 off\n", http("POST", "/maximo/adminmode", "mode=off"));
        }
    }
}
