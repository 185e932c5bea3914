/*
 * Stand-in for the host's psdi.webclient.system.controller.WebClientEvent: an event by name (e.g. "INSERT",
 * "toggledeleterow", "dialogok") fired at a control of the current app in a UI session. Not rebuilt: the
 * host's request parsing into events, event values, and its render cycle (no renderer, no JSP).
 */
package psdi.webclient.system.controller;

import psdi.webclient.system.session.WebClientApp;
import psdi.webclient.system.session.WebClientSession;

public class WebClientEvent {
    private final String type;
    private final String targetId;
    private final WebClientSession session;

    public WebClientEvent(String type, String target, Object value, WebClientSession wcs) {
        this.type = type;
        this.targetId = target;
        this.session = wcs;
    }

    public String getType() {
        return type;
    }

    public String getTargetId() {
        return targetId;
    }

    public WebClientSession getWebClientSession() {
        return session;
    }

    /** The control the event was fired at, looked up in the session's current app. */
    public ControlInstance getSourceControlInstance() {
        WebClientApp app = session.getCurrentApp();
        return app == null ? null : app.getControl(targetId);
    }
}
