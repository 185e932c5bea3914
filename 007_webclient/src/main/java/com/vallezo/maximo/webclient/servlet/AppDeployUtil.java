/*
 * Serves app-deployment requests for notify profiles. handleAppDeloy settles the platform type and
 * then does one of three things: streams a build straight from the database, renders an HTML page
 * of builds, or returns the newest active build's plist manifest, icon, binary or provisioning
 * profile. The type comes from the "platform" parameter, is forced to IOS for plist, .ipa and
 * profile requests, and otherwise is read from the User-Agent. Builds are ISAPPDEPLOY records
 * reached through each ISNOTIFY record's APPDEPLOY relation, filtered by type and active flag,
 * newest version first. Pages are Velocity templates chosen per platform and read from the
 * classpath.
 */
package com.vallezo.maximo.webclient.servlet;

import com.vallezo.maximo.notify.util.IOUtils;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.PropUtils;
import com.vallezo.maximo.notify.util.StringUtils;
import com.vallezo.maximo.notify.util.codec.Base64;
import com.vallezo.maximo.notify.velocity.VelocityMboSet;
import com.vallezo.maximo.notify.xml.PListManifest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;

public class AppDeployUtil {
  /**
   * Name passed to every Velocity evaluate call, so template messages are logged under it.
   */
  private static final String VELOCITY_LOG_TAG = "informer";

  /**
   * app is the profile segment taken from the URL, or null. The checks run in this order:
   * streaming (when enabled), the all-profiles page when app is null, then plist, icon, binary,
   * provisioning profile, and finally the single-build page. Both sets are handed to cleanup on
   * every return path.
   */
  public static void handleAppDeloy(HttpServletRequest req, HttpServletResponse resp, String app) throws ServletException {
    MboSetRemote notifySet = null, deploySet = null;
    try {
      String type = req.getParameter("platform");

      // Both checks use the lowercased URI, so "App.PLIST" or "Build.IPA" still match.
      boolean isPlist = req.getRequestURI().toLowerCase().endsWith("app.plist");
      boolean isIOSApp = req.getRequestURI().toLowerCase().endsWith(".ipa");
      boolean isProfile = "profile".equals(req.getParameter("data"));

      // Plist, ipa and provisioning profile requests are iOS only
      if (isPlist || isIOSApp || isProfile) {
        type = "IOS";
      }

      // The User-Agent is consulted only when no type was settled above, e.g. "Mozilla ... iPhone"
      // gives IOS, while a desktop "Windows" agent is rejected by the branch below.
      NotifyServlet.PlatformType platform = getPlatform(req);

      if (type == null) {
        if (platform == NotifyServlet.PlatformType.IOS) {
          type = "IOS";
        }
        else if (platform == NotifyServlet.PlatformType.ANDROID) {
          type = "ANDROID";
        }
        else {
          throw new ServletException((platform != null ? platform.toString() : "Unknown") + " is not a supported platform");
        }
      }

      // For getting the streaming app, simply stream it and return
      if (app != null && (isIOSApp || "app".equals(req.getParameter("data"))) && PropUtils.getBooleanMaxProp("informer.deploy.streamapp", false)) {
        streamApplication(resp, app, type);
        return;
      }

      notifySet = MXServer.getMXServer().getMboSet("ISNOTIFY", MXServer.getMXServer().getSystemUserInfo());

      // Without a profile, the unique id of the newest active build of this type is collected for
      // each profile; profiles with no such build add nothing.
      if (app == null) {
        List<Long> ids = new ArrayList<Long>();
        for (MboRemote notify = notifySet.moveFirst(); notify != null; notify = notifySet.moveNext()) {
          MboSetRemote appSet = notify.getMboSet("APPDEPLOY");
          SqlFormat sqlf = new SqlFormat("type = :1 and active = :yes");
          sqlf.setObject(1, "ISAPPDEPLOY", "TYPE", type);
          appSet.setWhere(sqlf.format());
          appSet.setOrderBy("version desc");
          // The set is reset so the new where clause and order are used by isEmpty and getMbo(0)
          // below.
          appSet.reset();

          if (!appSet.isEmpty()) {
            ids.add(appSet.getMbo(0).getUniqueIDValue());
          }
        }

        // The set starts with every ISAPPDEPLOY row and is trimmed to the collected ids.
        deploySet = MXServer.getMXServer().getMboSet("ISAPPDEPLOY", MXServer.getMXServer().getSystemUserInfo());
        // Walking backwards keeps the indexes of rows not yet visited unchanged when row i is
        // removed.
        for (int i = deploySet.count() - 1; i >= 0; i--) {
          long id = deploySet.getMbo(i).getUniqueIDValue();
          if (!ids.contains(id)) {
            deploySet.remove(i);
          }
        }

        getAppPage(req, resp, deploySet, type);
        return;
      }

      // The profile number is bound as the NOTIFYNUM attribute instead of being joined into the
      // SQL.
      SqlFormat sqlf = new SqlFormat("notifynum = :1");
      sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", app);
      notifySet.setWhere(sqlf.format());

      if (notifySet.isEmpty()) {
        throw new ServletException("The profile " + app + " does not exist.");
      }

      MboRemote notify = notifySet.getMbo(0);

      sqlf = new SqlFormat("type = :1 and active = :yes");
      sqlf.setObject(1, "ISAPPDEPLOY", "TYPE", type);
      // deploySet now refers to the profile's APPDEPLOY relation set, and the finally block cleans
      // up this set.
      deploySet = notify.getMboSet("APPDEPLOY");
      deploySet.setWhere(sqlf.format());
      deploySet.setOrderBy("version desc");

      if (deploySet.isEmpty()) {
        throw new ServletException("No active applications were found for the " + app + " profile on the " + type + " platform.");
      }

      // With the "version desc" order, row 0 is the highest active version for this platform.
      MboRemote deploy = deploySet.getMbo(0);

      if (isPlist) {
        getPlist(req, resp, deploy, type);
        return;
      }

      if ("icon".equals(req.getParameter("data"))) {
        getApplicationImage(req, resp, deploy);
        return;
      }

      if (isIOSApp || "app".equals(req.getParameter("data"))) {
        getApplication(req, resp, deploy);
        return;
      }

      // A data=profile request has already forced type to IOS, so it always reaches this branch
      // when earlier branches did not return.
      if (type.equals("IOS") && "profile".equals(req.getParameter("data"))) {
        getMobileProfile(req, resp, deploy);
        return;
      }

      // Fallback: the relation set is narrowed to the one chosen build and re-queried. Because
      // that set still has its profile as owner, the page renders as a single-profile page.
      sqlf = new SqlFormat(deploy.getUniqueIDName() + " = :1");
      sqlf.setLong(1, deploy.getUniqueIDValue());
      deploySet.setWhere(sqlf.format());
      deploySet.reset();
      getAppPage(req, resp, deploySet, type);
    }
    catch (ServletException e) {
      throw e;
    }
    catch (Exception e) {
      throw new ServletException(e);
    }
    finally {
      NotifyUtil.closeAndCleanup(notifySet);
      NotifyUtil.closeAndCleanup(deploySet);
    }
  }

  /**
   * Sends the PROVISIONPROFILE bytes as an attachment. The file name is NAME cut at its first dot
   * plus ".mobileprovision", e.g. "Field.App" or "Field" both give "Field.mobileprovision".
   */
  public static void getMobileProfile(HttpServletRequest req, HttpServletResponse resp, MboRemote deploy) throws MXException, IOException {
    byte[] data = deploy.getBytes("PROVISIONPROFILE");

    resp.setContentLength(data.length);
    resp.setContentType("application/octet-stream");

    String name = deploy.getString("NAME");
    if (name.contains("."))
      name = name.substring(0, name.indexOf(".")) + ".mobileprovision";
    else
      name += ".mobileprovision";

    resp.setHeader("Content-Disposition", "attachment; filename=" + name);

    resp.getOutputStream().write(data);

    resp.getOutputStream().close();
  }

  public static void getApplication(HttpServletRequest req, HttpServletResponse resp, MboRemote deploy) throws MXException, IOException {
    // APPLICATION holds Base64 text, which is decoded fully into memory before anything is
    // written; FILENAME defaults to "application.ipa" when null.
    byte[] data = Base64.decodeBase64(deploy.getString("APPLICATION"));

    resp.setContentLength(data.length);
    resp.setContentType("application/octet-stream");

    resp.setHeader("Content-Disposition", "attachment; filename=" + (deploy.isNull("FILENAME") ? "application.ipa" : deploy.getString("FILENAME")));
    resp.setHeader("Content-Transfer-Encoding", "binary");

    resp.getOutputStream().write(data);

    resp.getOutputStream().close();
  }

  /**
   * Stream the latest active deployed app for the profile
   * 
   * @param resp
   * @param app
   * @param type
   * @throws MXException
   * @throws IOException
   * @throws ServletException
   */
  public static void streamApplication(HttpServletResponse resp, String app, String type) throws MXException, IOException, ServletException {

    // Uses a system JDBC connection so the Base64 column is decoded while it is read instead of
    // being loaded through an MBO. The connection key is freed in the outer finally whatever
    // happens.
    MXServer mxServer = MXServer.getMXServer();
    DBManager dbManager = mxServer.getDBManager();
    ConnectionKey connKey = dbManager.getSystemConnectionKey();
    Connection conn = dbManager.getConnection(connKey);

    try {
      Statement statement = conn.createStatement();

      try {
        SqlFormat sqlf = new SqlFormat("SELECT application, filename FROM isappdeploy WHERE active = 1 " + "AND type = :1 "
            + "AND notifyid = (SELECT notifyid FROM isnotify WHERE notifynum = :2) " + "ORDER BY version DESC");

        sqlf.setObject(1, "ISAPPDEPLOY", "TYPE", type);
        sqlf.setObject(2, "ISNOTIFY", "NOTIFYNUM", app);

        // Only the first row is read, which is the highest version because of the ORDER BY.
        ResultSet resultSet = statement.executeQuery(sqlf.format());

        boolean hasResult = resultSet.next();

        // This check runs before any header is set, so a missing build leaves the response
        // untouched.
        if (!hasResult)
          throw new ServletException(String.format(
              "No active applications were found for the %s Profile on the %s platform.", app, type));

        String fileName = resultSet.getString("filename");

        if (StringUtils.isEmpty(fileName))
          fileName = "application.ipa";

        resp.setHeader("Content-Disposition", "attachment; filename=" + fileName);
        resp.setHeader("Content-Transfer-Encoding", "binary");
        resp.setContentType("application/octet-stream");

        InputStream encodedAppStream = resultSet.getAsciiStream("application");

        try {
          // false makes the stream decode Base64 rather than encode it; the decoded bytes are
          // copied to the response in 1024-byte chunks.
          Base64InputStream decodedInputStream = new Base64InputStream(encodedAppStream, false);
          ServletOutputStream netResponseStream = resp.getOutputStream();
          try {
            IOUtils.streamCopy(decodedInputStream, netResponseStream, 1024);
          }
          finally {
            netResponseStream.close();
          }
        }
        finally {
          encodedAppStream.close();
        }
      }
      finally {
        statement.close();
      }
    }
    catch (SQLException e) {
      throw new ServletException("Error serving application for the " + app + " profile on the " + type + " platform.");
    }
    finally {
      dbManager.freeConnection(connKey);
    }
  }

  public static void getPlist(HttpServletRequest req, HttpServletResponse resp, MboRemote deploy, String type) throws MXException, IOException {
    PListManifest plist = new PListManifest();

    plist.setBundle(deploy.getString("BUNDLE"));
    plist.setSubtitle(deploy.getString("DESCRIPTION"));
    plist.setTitle(deploy.getString("TITLE"));

    String host = MXServer.getMXServer().getProperty("informer.system.deploy.url");
    if (host == null || host.trim().length() == 0)
      host = req.getRequestURL().toString();

    if (!host.endsWith("/"))
      host += "/";

    // The base URL is lowercased before the profile number is compared and appended. The file name
    // is added afterwards and keeps its case.
    host = host.toLowerCase();
    if (!host.endsWith(deploy.getString("NOTIFY.NOTIFYNUM").toLowerCase() + "/"))
      host += deploy.getString("NOTIFY.NOTIFYNUM").toLowerCase() + "/";

    if ("IOS".equals(type)) {
      host += (deploy.isNull("FILENAME") ? "application.ipa" : deploy.getString("FILENAME").replace(" ", "%20"));
    }
    else {
      // For other platforms the URL carries query parameters that lead back to the binary branch
      // of handleAppDeloy.
      host += "?data=app&platform=" + type;
    }

    plist.setUrl(host);
    plist.setVersion(deploy.getString("VERSIONNAME"));

    String xml = plist.getXml();

    resp.setContentLength(xml.length());
    resp.setContentType("text/xml");
    resp.setHeader("Content-Disposition", "inline; filename=manifest.plist");

    resp.getWriter().write(xml);

    resp.getWriter().close();
  }

  /**
   * Renders the platform's page template with the build set, the platform, a flag for whether one
   * profile is shown, and a base URL that always ends in "/" and is lowercased.
   */
  public static void getAppPage(HttpServletRequest req, HttpServletResponse resp, MboSetRemote deploySet, String type) throws MXException, IOException {
    resp.setContentType("text/html; charset=utf-8");
    resp.setHeader("Content-Disposition", "");

    VelocityEngine ve = new VelocityEngine();
    ve.init();

    VelocityContext vc = new VelocityContext();

    // The page counts as single when it shows the builds of one profile, a set of the profile's.
    boolean isSingle = deploySet.getOwner() != null;

    vc.put("set", new VelocityMboSet(deploySet));
    vc.put("platform", type);
    vc.put("issingle", isSingle);

    // With a configured base URL, a single page gets the profile segment appended, found by the
    // same rule as in AppDeployServlet. The request URI after the context path is used.
    String host = MXServer.getMXServer().getProperty("informer.system.deploy.url");
    // Without the property, the request URL is used as it is, and the profile segment is not
    // appended.
    if (host == null || host.trim().length() == 0)
      host = req.getRequestURL().toString();
    else {
      if (!host.endsWith("/"))
        host += "/";
      if (isSingle) {
        String path = req.getServletPath();

        // If the servlet mapping does not uniquely identify the servlet, then we need to 
        // get the part of the request path that comes after the servlet mapping
        String reqPath = req.getRequestURI();
        path = reqPath.substring(reqPath.indexOf(path, req.getContextPath().length()) + path.length());

        String[] pathSeg = path.split("/");
        String app = null;
        for (String seg : pathSeg) {

          // We reached the servlet mapping in the path, 
          // the next portion should contain the profile if 
          // this servlet is processing the request
          seg = seg.trim();
          // Unlike the servlet's rule, an "appdeploy" segment is skipped here as well.
          if (!seg.equals("informer") && !seg.equals("apps") && !seg.equals("appdeploy") && seg.length() > 0) {
            app = seg;
            break;
          }
        }

        host += app + "/";
      }
    }

    if (!host.endsWith("/"))
      host += "/";

    host = host.toLowerCase();

    vc.put("url", host);

    try {
      String line = null;
      // The template path is absolute on the classpath, e.g. type "IOS" reads
      // "/informer/appdeploy-ios.html".
      BufferedReader br = new BufferedReader(new InputStreamReader(AppDeployUtil.class.getResourceAsStream("/informer/appdeploy-" + templateType(type) + ".html")));
      StringBuffer sb = new StringBuffer();

      try {
        while ((line = br.readLine()) != null) {
          sb.append(line).append("\n");
        }
      }
      finally {
        br.close();
      }

      // The template is merged straight into the response writer; a ParseErrorException is only
      // logged, so the caller sees normal completion.
      ve.evaluate(vc, resp.getWriter(), VELOCITY_LOG_TAG, sb.toString());
    }
    catch (ParseErrorException e) {
      NotifyConstants.INFORMER_LOGGER.error(e);
    }
  }

  /**
   * Sends the ICON bytes as PNG with no Content-Disposition header, so the image is shown inline.
   */
  public static void getApplicationImage(HttpServletRequest req, HttpServletResponse resp, MboRemote deploy) throws MXException, IOException {
    byte[] data = deploy.getBytes("ICON");

    resp.setContentLength(data.length);
    resp.setContentType("image/png");

    resp.getOutputStream().write(data);

    resp.getOutputStream().close();
  }

  /**
   * Lowercases the platform for the template name and refuses any value containing "/", "\" or
   * "..", e.g. "ANDROID" gives "android" while "../x" raises an IOException.
   */
  private static String templateType(String type) throws IOException {
    String name = type.toLowerCase();
    if (name.contains("/") || name.contains("\\") || name.contains("..")) {
      throw new IOException("No page template exists for the " + type + " platform.");
    }
    return name;
  }

  /**
   * The first match wins in this order: android, then the three Apple device names, then windows,
   * then macintosh. An agent containing both "android" and "windows" therefore gives ANDROID, and
   * a missing header gives UNKNOWN.
   */
  private static NotifyServlet.PlatformType getPlatform(HttpServletRequest request) {
    String userAgent = request.getHeader("User-Agent");

    if (userAgent != null) {
      userAgent = userAgent.toLowerCase();
      if (userAgent.contains("android")) {
        return NotifyServlet.PlatformType.ANDROID;
      }
      else if (userAgent.contains("ipod") || userAgent.contains("ipad") || userAgent.contains("iphone")) {
        return NotifyServlet.PlatformType.IOS;
      }
      else if (userAgent.contains("windows")) {
        return NotifyServlet.PlatformType.WINDOWS;
      }
      else if (userAgent.contains("macintosh")) {
        return NotifyServlet.PlatformType.MACINTOSH;
      }
    }

    return NotifyServlet.PlatformType.UNKNOWN;
  }

  /**
   * Lists every ISAPPDEPLOY row with no filter, and only "set" is put in the context. The template
   * name has no leading slash, so Class.getResourceAsStream resolves it relative to this class's
   * package.
   */
  public static void getAllAppsPage(HttpServletRequest req, HttpServletResponse resp, String type) throws MXException, IOException {
    VelocityEngine ve = new VelocityEngine();
    ve.init();

    VelocityContext vc = new VelocityContext();

    MboSetRemote appDeploySet = null;
    try {
      appDeploySet = MXServer.getMXServer().getMboSet("ISAPPDEPLOY", MXServer.getMXServer().getSystemUserInfo());
      vc.put("set", new VelocityMboSet(appDeploySet));

      String line = null;
      BufferedReader br = new BufferedReader(new InputStreamReader(AppDeployUtil.class.getResourceAsStream("appdeployall-" + templateType(type) + ".html")));
      StringBuffer sb = new StringBuffer();

      try {
        while ((line = br.readLine()) != null) {
          sb.append(line).append("\n");
        }
      }
      finally {
        br.close();
      }

      ve.evaluate(vc, resp.getWriter(), VELOCITY_LOG_TAG, sb.toString());
    }
    catch (ParseErrorException e) {
      NotifyConstants.INFORMER_LOGGER.error(e);
    }
    finally {
      // The set is cleaned up even when reading or merging the template fails.
      NotifyUtil.closeAndCleanup(appDeploySet);
    }
  }
}
