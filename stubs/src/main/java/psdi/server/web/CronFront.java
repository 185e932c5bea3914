/*
 * Stand-in for the host's way to run a cron task instance now: POST <context>/crontask with crontaskname and
 * instancename, as a user of maxuser (HTTP Basic or MAXAUTH). It runs the instance once (CronTaskManager.runOnce)
 * and answers "done", or the failure with HTTP 500 (401 without valid credentials). Not rebuilt: the host's
 * cron task application.
 */
package psdi.server.web;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.security.SecurityService;
import psdi.server.CronTaskManager;
import psdi.util.MXException;

public class CronFront extends HttpServlet {
    private final SecurityService security;

    public CronFront(SecurityService security) {
        this.security = security;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain;charset=UTF-8");
        if (!WebServiceFront.authorized(req, resp, security)) return;
        try {
            CronTaskManager.runOnce(req.getParameter("crontaskname"), req.getParameter("instancename"));
            resp.getWriter().println("done");
        } catch (MXException | RuntimeException e) {
            resp.setStatus(500);
            resp.getWriter().println(e.getMessage());
        }
    }
}
