/*
 * Stand-in for the host's admin mode dialog: POST <context>/adminmode with mode=pending, on or off, as a user of
 * maxuser (HTTP Basic or MAXAUTH), switches this server's admin mode (psdi.security.AdminModeManager, cache
 * ADMINMODE) and answers the new state; a GET answers the state. 401 without valid credentials, 400 for another
 * mode. Not rebuilt: the host's timed logout of users, the admin mode's messages and its per-instance choice.
 */
package psdi.server.web;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.security.AdminModeManager;
import psdi.security.SecurityService;
import psdi.server.MXServer;

public class AdminModeFront extends HttpServlet {
    private final MXServer mxServer;
    private final SecurityService security;

    public AdminModeFront(MXServer mxServer, SecurityService security) {
        this.mxServer = mxServer;
        this.security = security;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain;charset=UTF-8");
        if (!WebServiceFront.authorized(req, resp, security)) return;
        AdminModeManager adminMode = (AdminModeManager) mxServer.getFromMaximoCache("ADMINMODE");
        if ("POST".equals(req.getMethod())) {
            String mode = String.valueOf(req.getParameter("mode")).toLowerCase();
            if (mode.equals("pending")) adminMode.setAdminModePending(true);
            else if (mode.equals("on") || mode.equals("off")) adminMode.setAdminModeOn(mode.equals("on"));
            else {
                resp.sendError(400, "mode is pending, on or off");
                return;
            }
        }
        resp.getWriter().println(adminMode.isAdminModeOnThisInstance() ? "on" : adminMode.isAdminModePendingThisInstance() ? "pending" : "off");
    }
}
