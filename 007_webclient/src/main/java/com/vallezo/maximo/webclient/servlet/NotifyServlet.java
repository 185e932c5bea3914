/*
 * Serves downloads chosen by the part of the request URL after the servlet path. An "appdeploy"
 * segment hands the request to AppDeployUtil with the next segment as the app name. A "log",
 * "screenshot", "resource" or "jar" segment with an id parameter loads one record by unique id as
 * the system user and streams one of its fields. Any other request exports an ISNOTIFY record as
 * XML. Record sets opened on the way are cleaned up in finally, and IO or MX errors are written
 * into the response body.
 */
package com.vallezo.maximo.webclient.servlet;

import com.vallezo.maximo.notify.NotifyRemote;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.codec.Base64;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

public class NotifyServlet extends HttpServlet {

	private static final long serialVersionUID = -1313224690951236796L;

	public enum PlatformType {
		ANDROID, IOS, WINDOWS, UNKNOWN, MACINTOSH
	}

	/**
	 * POST takes the same path as GET, so both verbs behave the same.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException {
		doGet(req, resp);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException {
		

		
		// Both start null so the finally block can clean up whichever set was actually opened.
		MboSetRemote notifySet = null;
		MboSetRemote fetchedSet = null;
		try {
			
			
			String path = req.getServletPath();
			String reqPath = req.getRequestURL().toString();
			// Keeps only the text after the first match of the servlet path, e.g. a URL ending
			// "/notify/appdeploy/x" with servlet path "/notify" leaves "/appdeploy/x", which
			// splits into "", "appdeploy", "x".
			path = reqPath.substring(reqPath.indexOf(path) + path.length());
			if(path!=null){
				String[] pathSeg = path.split("/");
				boolean deploy = false;
				boolean isLog = false;
				boolean isScreenshot = false;
				boolean isResource = false;
				boolean isJar = false;
				String app = null;
				// The segment right after "appdeploy" becomes app and stops the loop; the other
				// flags are only set by segments before it, and if "appdeploy" is last, app stays
				// null.
				for(String seg : pathSeg){
					if(seg.equals("appdeploy")){
						deploy = true;
					}else if(deploy && app==null){
						app=seg;						
						break;
					}else if(!deploy && seg.equals("log")){
						isLog = true;
					}else if(!deploy && seg.equals("screenshot")){
						isScreenshot = true;
					}else if(!deploy && seg.equals("resource")){
						isResource = true;
					}else if(!deploy && seg.equals("jar")){
						isJar = true;
					}
				}
				if(deploy){
					AppDeployUtil.handleAppDeloy(req,resp,app);
					return;
				}else if(isLog){
					String id = req.getParameter("id");
					if(id!=null){
						fetchedSet =  MXServer.getMXServer().getMboSet("ISDEVICELOG", MXServer.getMXServer().getSystemUserInfo());
						// A non-numeric id raises NumberFormatException, which neither catch below
						// handles.
						MboRemote log = fetchedSet.getMboForUniqueId(Long.valueOf(id));
						if(log!=null){
							resp.setContentType("text/plain");							
							String data = log.getString("LOG");
							resp.setHeader("Content-Disposition", "attachment; filename="+log.getString("DEVICE.NAME")+".log");						
						    resp.setContentLength(data.length());
						    resp.getWriter().write(data);
						}
						// Returns even when no record matches, leaving an empty response.
						return;
					}
				}else if(isScreenshot){
					String id = req.getParameter("id");
					if(id!=null){
						fetchedSet =  MXServer.getMXServer().getMboSet("ISDEVICELOG", MXServer.getMXServer().getSystemUserInfo());
						MboRemote log = fetchedSet.getMboForUniqueId(Long.valueOf(id));
						if(log!=null){
							resp.setContentType("image/jpeg");							
							String sdata = log.getString("LOG");	
							// For screenshots the LOG field holds Base64 text that decodes to the
							// JPEG bytes.
							byte[] data = Base64.decodeBase64(sdata);
							resp.setContentLength(data.length);							
						    resp.getOutputStream().write(data);
						}
						return;
					}
				}else if(isResource){
					String id = req.getParameter("id");
					if(id!=null){
						fetchedSet = MXServer.getMXServer().getMboSet("ISNOTIFYRESOURCE", MXServer.getMXServer().getSystemUserInfo());
						MboRemote resource = fetchedSet.getMboForUniqueId(Long.parseLong(id));
						if(resource!=null){
							resp.setContentType("application/octet-stream");						 
						    String sData = resource.getString("DATA");
						    byte[] data = Base64.decodeBase64(sData);
						    resp.setContentLength(data.length);							
						    resp.getOutputStream().write(data);	
						 
						}
						// Resource DATA is Base64-decoded, while jar DATA below is read as raw
						// bytes.
						return;
					}	
				}else if(isJar){
					String id = req.getParameter("id");
					if(id!=null){
						fetchedSet = MXServer.getMXServer().getMboSet("ISNOTIFYJARS", MXServer.getMXServer().getSystemUserInfo());
						MboRemote jar = fetchedSet.getMboForUniqueId(Long.parseLong(id));
						if(jar!=null){
							resp.setContentType("application/octet-stream");	
							resp.setHeader("Content-Disposition", "attachment; filename=\"" +jar.getString("NAME") +"\"");
						    byte[] data =  jar.getBytes("DATA");						   
						    resp.setContentLength(data.length);							
						    resp.getOutputStream().write(data);						 
						}
						return;
					}	
				}
				
				
			}
			
			
			// Reached by the plain notification path and by a log, screenshot, resource or jar
			// request without an id; in that case id is null here too and the exception below is
			// thrown.
			resp.setContentType("text/xml");

			String id = req.getParameter("id");
			if (id == null) {
				throw new ServletException("No id specified.");
			}
			notifySet = MXServer.getMXServer().getMboSet("ISNOTIFY", MXServer.getMXServer().getSystemUserInfo());
			NotifyRemote notify = (NotifyRemote) notifySet.getMboForUniqueId(Long.valueOf(id));
			if (notify != null) {				
				resp.setHeader("Content-Disposition", "attachment; filename="+notify.getString("NOTIFYNUM")+".xml");				
				
			}else{
				throw new ServletException(
						"No notification found for the specified id");
			}
			// The record's own export builds the XML text that is sent as the attachment body.
			String val = notify.export();
		    resp.setContentLength(val.length());
			resp.getWriter().write(val);
		} catch (IOException e) {
			try {
				// Sends the error message as the body; if the writer itself fails, the original
				// exception is wrapped instead.
				resp.getWriter().print(e.getMessage());
			} catch (IOException writeFailure) {
				throw new ServletException(e);
			}
		} catch (MXException e) {			
			try {
				resp.getWriter().print(e.getMessage());
			} catch (IOException writeFailure) {
				throw new ServletException(e);
			}
		}finally{
			// Runs on every exit, including the early returns from the download branches.
			NotifyUtil.closeAndCleanup(notifySet);
			NotifyUtil.closeAndCleanup(fetchedSet);
		}

	}

}
