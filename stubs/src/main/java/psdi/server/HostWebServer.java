/*
 * Stand-in for the host's web server: an embedded Jetty 9.4 on the settings' host and port
 * (mxe.web.host, mxe.web.port) serving GET / (the server's state); the add-on's servlets as its
 * WEB-INF/web.xml resources on the class path declare them (<servlet> with <init-param>, <servlet-mapping>),
 * in the context /maximo that the add-on's URLs use (NotifyUtil.getAppDownloadUrl builds /maximo/informer/apps/);
 * the web-service fronts (psdi.server.web.WebServiceFront) at <mxe.int.webappurl>/services/* (SOAP) and
 * <mxe.oslc.webappurl>/service/* (JSON), the first path segment of each URL being its context; and the UI
 * front (psdi.server.web.UiFront) at /maximo/ui, and the run of a cron task instance on request
 * (psdi.server.web.CronFront) at /maximo/crontask, and the admin mode switch (psdi.server.web.AdminModeFront) at
 * /maximo/adminmode; and the stand-in of the outside push relay
 * (stubs.pushrelay.PushRelayServlet) at the settings' mxe.pushrelay.path. A servlet whose class is not on the
 * class path is logged and skipped. Not rebuilt: the rest of web.xml (filters, listeners, security constraints,
 * welcome files, load-on-startup), JSPs, WAR deployment, TLS.
 */
package psdi.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import psdi.security.SecurityService;
import psdi.server.web.AdminModeFront;
import psdi.server.web.CronFront;
import psdi.server.web.UiFront;
import psdi.server.web.WebServiceFront;
import stubs.pushrelay.PushRelayServlet;

public class HostWebServer {
    /** The context path of the add-on's servlets and the UI front. */
    static final String ADDON_CONTEXT = "/maximo";

    private final MXServer mxServer;
    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);
    private final ContextHandlerCollection contexts = new ContextHandlerCollection();
    private final Map<String, ServletContextHandler> byPath = new LinkedHashMap<>();

    public HostWebServer(MXServer mxServer) throws RemoteException {
        this.mxServer = mxServer;
        connector.setHost(mxServer.getConfig().getProperty("mxe.web.host", "127.0.0.1"));
        connector.setPort(Integer.parseInt(mxServer.getConfig().getProperty("mxe.web.port", "9080")));
        server.addConnector(connector);
        context("/").addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                if (!"/".equals(req.getPathInfo()) && req.getPathInfo() != null) {
                    resp.sendError(404);
                    return;
                }
                resp.setContentType("text/plain;charset=UTF-8");
                resp.getWriter().println("host stand-in " + HostWebServer.this.mxServer.getName()
                        + (HostWebServer.this.mxServer.isMxserverStarted() ? " started" : " starting"));
            }
        }), "/");
        SecurityService security = new SecurityService(mxServer);
        mount(mxServer.getProperty("mxe.int.webappurl", mxServer.getURL() + "/meaweb"), "/services/*", new WebServiceFront(mxServer, security, true));
        mount(mxServer.getProperty("mxe.oslc.webappurl", mxServer.getURL() + "/maximo/oslc"), "/service/*", new WebServiceFront(mxServer, security, false));
        ServletHolder ui = new ServletHolder(new UiFront(mxServer, security));
        ui.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context(ADDON_CONTEXT).addServlet(ui, "/ui/*");
        MXServer.LOG.info("UI front at " + mxServer.getURL() + ADDON_CONTEXT + "/ui");
        context(ADDON_CONTEXT).addServlet(new ServletHolder(new CronFront(security)), "/crontask");
        context(ADDON_CONTEXT).addServlet(new ServletHolder(new AdminModeFront(mxServer, security)), "/adminmode");
        addWebXmlServlets(context(ADDON_CONTEXT));
        String relay = mxServer.getProperty("mxe.pushrelay.path", "/pushrelay");
        context(relay).addServlet(new ServletHolder(new PushRelayServlet()), "/*");
        MXServer.LOG.info("Push relay stand-in at " + mxServer.getURL() + relay);
        server.setHandler(contexts);
    }

    private ServletContextHandler context(String path) {
        return byPath.computeIfAbsent(path, p -> {
            ServletContextHandler c = new ServletContextHandler(ServletContextHandler.SESSIONS);
            c.setContextPath(p);
            contexts.addHandler(c);
            return c;
        });
    }

    /** Serves a front under the path of a settings URL: its first segment is the context, the rest leads the mapping. */
    private void mount(String url, String mapping, HttpServlet front) {
        String path = URI.create(url).getPath().replaceAll("/+$", "");
        int i = path.indexOf('/', 1);
        String ctx = i < 0 ? path : path.substring(0, i);
        context(ctx.isEmpty() ? "/" : ctx).addServlet(new ServletHolder(front), (i < 0 ? "" : path.substring(i)) + mapping);
        MXServer.LOG.info("Web-service front at " + url.replaceAll("/+$", "") + mapping);
    }

    /** Registers the servlets of every WEB-INF/web.xml on the class path in the context. */
    private void addWebXmlServlets(ServletContextHandler ctx) {
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("WEB-INF/web.xml");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                Element root;
                try (InputStream in = url.openStream()) {
                    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                    f.setNamespaceAware(true);
                    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    root = f.newDocumentBuilder().parse(in).getDocumentElement();
                }
                Map<String, ServletHolder> holders = new HashMap<>();
                for (Element s : children(root, "servlet")) {
                    String name = text(s, "servlet-name"), cls = text(s, "servlet-class");
                    try {
                        ServletHolder h = new ServletHolder(name, Class.forName(cls, true,
                                Thread.currentThread().getContextClassLoader()).asSubclass(Servlet.class));
                        for (Element p : children(s, "init-param")) h.setInitParameter(text(p, "param-name"), text(p, "param-value"));
                        ctx.getServletHandler().addServlet(h);
                        holders.put(name, h);
                    } catch (ClassNotFoundException | LinkageError | ClassCastException e) {
                        MXServer.LOG.warn("Servlet " + name + " of " + url + " skipped: " + cls + " is not on the class path (" + e + ")");
                    }
                }
                for (Element m : children(root, "servlet-mapping")) {
                    String name = text(m, "servlet-name");
                    if (!holders.containsKey(name)) continue;
                    List<String> patterns = new ArrayList<>();
                    for (Element p : children(m, "url-pattern")) patterns.add(p.getTextContent().trim());
                    ServletMapping sm = new ServletMapping();
                    sm.setServletName(name);
                    sm.setPathSpecs(patterns.toArray(new String[0]));
                    ctx.getServletHandler().addServletMapping(sm);
                    MXServer.LOG.info("Servlet " + name + " at " + ADDON_CONTEXT + patterns);
                }
            }
        } catch (Exception e) {
            MXServer.LOG.error("The add-on's web.xml could not be read", e);
        }
    }

    private static List<Element> children(Element e, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) list.add((Element) n);
        }
        return list;
    }

    private static String text(Element e, String name) {
        List<Element> c = children(e, name);
        return c.isEmpty() ? null : c.get(0).getTextContent().trim();
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public void join() throws InterruptedException {
        server.join();
    }

    public String getURL() {
        return "http://" + connector.getHost() + ":" + connector.getLocalPort() + "/";
    }
}
