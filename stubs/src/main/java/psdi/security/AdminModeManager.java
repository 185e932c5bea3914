/*
 * Stand-in for the host's psdi.security.AdminModeManager (cache ADMINMODE): this server's admin mode,
 * pending (being turned on, users still being let go) or on. MXServer answers isAdminModeOn /
 * isAdminModePending from it. The stand-in is one server, so "this instance" is the whole system. Set by
 * setAdminModePending / setAdminModeOn, which psdi.server.web.AdminModeFront calls at run time (the host's admin
 * mode dialog is not rebuilt, nor its timed logout).
 */
package psdi.security;

import psdi.mbo.MaximoCache;

public class AdminModeManager implements MaximoCache {
    private volatile boolean pending;
    private volatile boolean on;

    public String getName() {
        return "ADMINMODE";
    }

    public void init() {
    }

    /** The state lives in memory only: there is nothing to read again. */
    public void reload() {
    }

    public void reload(String key) {
    }

    public boolean isAdminModeOnThisInstance() {
        return on;
    }

    public boolean isAdminModePendingThisInstance() {
        return pending;
    }

    /** Starts (true) or cancels (false) turning admin mode on. */
    public void setAdminModePending(boolean b) {
        pending = b;
        if (b) on = false;
    }

    /** Turns admin mode on (ending the pending state) or off. */
    public void setAdminModeOn(boolean b) {
        on = b;
        pending = false;
    }
}
