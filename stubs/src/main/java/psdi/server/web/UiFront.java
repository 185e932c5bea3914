/*
 * Stand-in for the host's UI pages: a plain HTTP form at /maximo/ui to act as a user of the add-on's apps
 * through psdi.webclient.system.session.WebClientSession, the apps built by PresentationLoader.
 * Every request carries HTTP Basic (or MAXAUTH) credentials of a user in maxuser; the HTTP session (cookie)
 * keeps that user's UI session. GET shows the state and a form; POST (form-encoded, or multipart with a
 * file for upload events) acts, with the field "action":
 *   open    app=<APPID> [id=<unique id of the record>]     (a host app such as USER: see PresentationLoader)
 *   set     [control=<id>] attr=<ATTR> value=<text>   (attr/value pairs may repeat) on the control's current mbo
 *   row     [control=<id>] row=<n>                    makes row n the current one
 *   select  [control=<id>] rows=<n,n,...>             selects exactly those rows
 *   event   [control=<id>] event=<name>               fires the event at the control (default: the app)
 *   answer  answer=yes|no|cancel                      answers the open question
 * and optionally show=<control,...> (default: the control acted on, and the app).
 * The answer is plain text (the form page when the client accepts text/html): "rc: <n>", "app:", each
 * "message:", "warning:", "question: <id>: <text>", "url:" (URLs the beans opened), "dialogs:", "opened:",
 * "closed:", then per shown control "bean <id>: row <current> of <rows>, selected <n,...>" and
 * "  <ATTR>: <value>" for each attribute of its current mbo. Not rebuilt: the host's pages and
 * renderers, its layout, tabs, lookups, menus and its own login page.
 */
package psdi.server.web;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.session.WebClientApp;
import psdi.webclient.system.session.WebClientSession;

public class UiFront extends HttpServlet {
    private static final String NO_APP = "No app is open (action=open app=<APPID>)";
    private final MXServer mxServer;
    private final SecurityService security;

    public UiFront(MXServer mxServer, SecurityService security) {
        this.mxServer = mxServer;
        this.security = security;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        serve(req, resp, false);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        serve(req, resp, true);
    }

    private void serve(HttpServletRequest req, HttpServletResponse resp, boolean act) throws IOException {
        WebClientSession wcs;
        try {
            UserInfo ui = WebServiceFront.credentials(req, security);
            if (ui == null) throw new MXAccessException("access", "invaliduser", new Object[]{""});
            HttpSession hs = req.getSession();
            wcs = (WebClientSession) hs.getAttribute(WebClientSession.class.getName());
            if (wcs == null || !wcs.getUserInfo().getUserName().equals(ui.getUserName())) {
                wcs = new WebClientSession(ui);
                hs.setAttribute(WebClientSession.class.getName(), wcs);
            }
        } catch (MXException | RemoteException e) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"" + mxServer.getName() + "\"");
            resp.sendError(401, "Credentials of a user are required (HTTP Basic or MAXAUTH): " + e.getMessage());
            return;
        }
        String text;
        synchronized (wcs) {
            wcs.setRequest(req);
            text = act ? act(req, wcs) : "";
            text += describe(wcs, req.getParameter("show"), param(req, "control"));
        }
        String accept = req.getHeader("Accept");
        if (accept != null && accept.contains("text/html")) {
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().write("<html><body><pre>" + html(text) + "</pre><form method=\"post\" enctype=\"multipart/form-data\">"
                    + "<select name=\"action\"><option>open<option>set<option>row<option>select<option>event<option>answer</select>"
                    + field("app") + field("id") + field("control") + field("attr") + field("value") + field("row") + field("rows")
                    + field("event") + field("answer") + field("show") + " file <input type=\"file\" name=\"file\">"
                    + " <input type=\"submit\"></form></body></html>");
        } else {
            resp.setContentType("text/plain;charset=UTF-8");
            resp.getWriter().write(text);
        }
    }

    /** Performs the request's action; the outcome as text, without the beans' values. */
    private static String act(HttpServletRequest req, WebClientSession wcs) {
        String action = String.valueOf(param(req, "action"));
        String control = param(req, "control");
        List<String> before = new ArrayList<>(wcs.getDialogs());
        int rc;
        switch (action) {
            case "open":
                WebClientApp app;
                Long id;
                try {
                    app = PresentationLoader.load(String.valueOf(param(req, "app")));
                    id = param(req, "id") == null ? null : Long.valueOf(param(req, "id"));
                } catch (Exception e) {
                    return "rc: -1\nmessage: " + e.getMessage() + "\n";
                }
                rc = wcs.openApp(app, id);
                break;
            case "set":
                // read now: the action runs again, after this request, when it asks a question
                String[] attrs = req.getParameterValues("attr");
                String[] values = req.getParameterValues("value");
                rc = wcs.perform(() -> {
                    for (int i = 0; attrs != null && i < attrs.length; i++) {
                        if (!attrs[i].isEmpty()) bean(wcs, control).setValue(attrs[i], values != null && i < values.length ? values[i] : "");
                    }
                    return 1;
                });
                break;
            case "row":
                String row = String.valueOf(param(req, "row"));
                rc = wcs.perform(() -> {
                    bean(wcs, control).setCurrentRow(Integer.parseInt(row));
                    return 1;
                });
                break;
            case "select":
                Set<String> rows = new LinkedHashSet<>(Arrays.asList(String.valueOf(param(req, "rows")).split("\\s*,\\s*")));
                rc = wcs.perform(() -> {
                    MboSetRemote s = bean(wcs, control).getMboSet();
                    MboRemote m;
                    for (int i = 0; s != null && (m = s.getMbo(i)) != null; i++) {
                        if (rows.contains(String.valueOf(i))) m.select();
                        else m.unselect();
                    }
                    return 1;
                });
                break;
            case "event":
                if (wcs.getCurrentApp() == null) return "rc: -1\nmessage: " + NO_APP + "\n";
                rc = wcs.fireEvent(String.valueOf(param(req, "event")), control != null ? control : wcs.getCurrentAppId(), null);
                break;
            case "answer":
                if (wcs.getQuestion() == null) return "rc: -1\nmessage: No question is open\n";
                String a = String.valueOf(param(req, "answer"));
                rc = wcs.answer("yes".equalsIgnoreCase(a) ? MXApplicationYesNoCancelException.YES
                        : "no".equalsIgnoreCase(a) ? MXApplicationYesNoCancelException.NO : MXApplicationYesNoCancelException.CANCEL);
                break;
            default:
                return "rc: -1\nmessage: unknown action " + action + " (open, set, row, select, event, answer)\n";
        }
        StringBuilder sb = new StringBuilder("rc: ").append(rc).append('\n');
        for (String m : wcs.getMessages()) sb.append("message: ").append(m).append('\n');
        for (String w : wcs.getWarnings()) sb.append("warning: ").append(w).append('\n');
        MXApplicationYesNoCancelException q = wcs.getQuestion();
        if (q != null) sb.append("question: ").append(q.getId()).append(": ").append(q.getMessage()).append('\n');
        for (String u : wcs.getOpenedURLs()) sb.append("url: ").append(u).append('\n');
        for (String d : wcs.getDialogs()) if (!before.contains(d)) sb.append("opened: ").append(d).append('\n');
        for (String d : before) if (!wcs.getDialogs().contains(d)) sb.append("closed: ").append(d).append('\n');
        return sb.toString();
    }

    private static WebClientApp app(WebClientSession wcs) {
        WebClientApp app = wcs.getCurrentApp();
        if (app == null) throw new IllegalStateException(NO_APP);
        return app;
    }

    private static DataBean bean(WebClientSession wcs, String control) {
        return app(wcs).getBeanFor(control);
    }

    /** The app, dialogs and, for each shown control, its bean's rows and the values of its current mbo. */
    private static String describe(WebClientSession wcs, String show, String control) {
        WebClientApp app = wcs.getCurrentApp();
        if (app == null) return "app: none\n";
        StringBuilder sb = new StringBuilder("app: ").append(app.getId()).append('\n');
        sb.append("dialogs: ").append(String.join(",", wcs.getDialogs())).append('\n');
        Set<String> ids = new LinkedHashSet<>();
        if (show != null && !show.isEmpty()) ids.addAll(Arrays.asList(show.split("\\s*,\\s*")));
        else {
            if (control != null) ids.add(control);
            ids.add(app.getId());
        }
        Set<DataBean> shown = new HashSet<>();
        for (String id : ids) {
            DataBean b = app.getBeanFor(id);
            if (!shown.add(b)) continue;
            sb.append("bean ").append(b.getId());
            try {
                MboSetRemote s = b.getMboSet();
                if (s == null) {
                    sb.append(": no rows\n");
                    continue;
                }
                List<String> selected = new ArrayList<>();
                int n = 0;
                for (MboRemote m; (m = s.getMbo(n)) != null; n++) if (m.isSelected()) selected.add(String.valueOf(n));
                sb.append(": row ").append(b.getCurrentRow()).append(" of ").append(n).append(", selected ")
                        .append(String.join(",", selected)).append('\n');
                MboRemote m = b.getMbo();
                if (m == null) continue;
                for (MboValueInfo vi : Collections.list(s.getMboSetInfo().getMboValuesInfo())) {
                    String v;
                    try {
                        v = m.getString(vi.getName());
                    } catch (MXException | RuntimeException e) {
                        v = "! " + e.getMessage();
                    }
                    sb.append("  ").append(vi.getName()).append(": ").append(v).append('\n');
                }
            } catch (MXException | RemoteException e) {
                sb.append(": ! ").append(e.getMessage()).append('\n');
            }
        }
        return sb.toString();
    }

    private static String param(HttpServletRequest req, String name) {
        String v = req.getParameter(name);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    private static String field(String name) {
        return " " + name + " <input name=\"" + name + "\" size=\"10\">";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
