package com.vallezo.maximo.webclient.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Takes the profile from the first path segment after the servlet path that is not "informer" or
 * "apps", and hands off to AppDeployUtil.
 */
public class AppDeployServlet extends HttpServlet {
  private static final long serialVersionUID = -8024860925555314710L;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // retrieve the servlet mapping or the path portion after the mapping (everything after the part that starts the servlet)
    String path = req.getServletPath();

    // If the servlet mapping does not uniquely identify the servlet, then we need to 
    // get the part of the request path that comes after the servlet mapping
    String reqPath = req.getRequestURI();
    // Keeps the text after the first occurrence of the servlet path after the context path, e.g. servlet
    // path "/apps" and ".../informer/apps/WO1/app.plist" give "/WO1/app.plist".
    path = reqPath.substring(reqPath.indexOf(path, req.getContextPath().length()) + path.length());

    if (path != null) {
      String[] pathSeg = path.split("/");
      String app = null;
      for (String seg : pathSeg) {

        // We reached the servlet mapping in the path, 
        // the next portion should contain the profile if 
        // this servlet is processing the request
        seg = seg.trim();
        // Empty segments come from leading or doubled slashes. If no segment qualifies, app stays
        // null and every profile's listing is served.
        if (!seg.equals("informer") && !seg.equals("apps") && seg.length() > 0) {
          app = seg;
          break;
        }
      }

      // Dispatch the request for processing
      AppDeployUtil.handleAppDeloy(req, resp, app);
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // POST is answered exactly like GET.
    doGet(req, resp);
  }
}
