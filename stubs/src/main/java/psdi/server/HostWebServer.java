/*
 * Stand-in for the host's web server: an embedded Jetty 9.4 on the settings' host and port
 * (mxe.web.host, mxe.web.port). GET / answers with the server's state.
 */
package psdi.server;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class HostWebServer {
    private final MXServer mxServer;
    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);
    private final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

    public HostWebServer(MXServer mxServer) {
        this.mxServer = mxServer;
        connector.setHost(mxServer.getConfig().getProperty("mxe.web.host", "127.0.0.1"));
        connector.setPort(Integer.parseInt(mxServer.getConfig().getProperty("mxe.web.port", "9080")));
        server.addConnector(connector);
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new HttpServlet() {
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
        server.setHandler(context);
    }

    public ServletContextHandler getContext() {
        return context;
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
