/*
 * Holds the result of a login or session check for JAXB, which writes it as a session element with
 * fields in propOrder sequence. Expiry and server time are kept as Dates but exposed to JAXB as
 * strings, so their getters run ISO8601Formatter at marshal time. When no server time has been
 * set, the getter reads the current date from MXServer instead.
 */
package com.vallezo.maximo.notify.xml;

import com.vallezo.maximo.notify.util.ISO8601Formatter;
import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import psdi.server.MXServer;

@XmlRootElement(name="session", namespace="http://www.vallezo.com/maximo/notify")
@XmlType(propOrder={"sessionId", "authenticated", "errorCode", "serverErrorMessage", "expires", "userId", "firstLogin", "serverTime"},namespace="http://www.vallezo.com/maximo/notify")
public class NotificationSession 
{
	private String sessionId = null;
	private boolean authenticated = false;
	private String errorCode = null;
	private String serverErrorMessage = null;
	// Kept as a Date; getExpires turns it into text only when the XML is written.
	private Date expires = null;
	private String userId = null;
	private boolean firstLogin = false;
	private Date serverTime = null;
	
	
	@XmlElement(name="sessionid", namespace="http://www.vallezo.com/maximo/notify")
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	@XmlElement(name="authenticated", namespace="http://www.vallezo.com/maximo/notify")
	public boolean isAuthenticated() {
		return authenticated;
	}
	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}
	@XmlElement(name="errorcode", namespace="http://www.vallezo.com/maximo/notify")
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	@XmlElement(name="servererrormessage", namespace="http://www.vallezo.com/maximo/notify")
	public String getServerErrorMessage() {
		return serverErrorMessage;
	}
	public void setServerErrorMessage(String serverErrorMessage) {
		this.serverErrorMessage = serverErrorMessage;
	}
	@XmlElement(name="expires", namespace="http://www.vallezo.com/maximo/notify")
	public String getExpires() {
		// A null expiry returns null, which leaves the expires element out instead of calling the
		// formatter.
		if(expires != null)
		{
		
			return ISO8601Formatter.format(expires);
		}
		else return null;
	}
	public void setExpires(Date expires) {
		this.expires = expires;
	}
	@XmlElement(name="userid", namespace="http://www.vallezo.com/maximo/notify")
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	// The firstLogin property is written under the element name initialdevicelogin.
	@XmlElement(name="initialdevicelogin", namespace="http://www.vallezo.com/maximo/notify")
	public boolean isFirstLogin() {
		return firstLogin;
	}
	public void setFirstLogin(boolean firstLogin) {
		this.firstLogin = firstLogin;
	}
	
	@XmlElement(name="servertime", namespace="http://www.vallezo.com/maximo/notify")
	public String getServerTime() {
		
		// An explicit server time takes precedence. Otherwise the current server date is fetched
		// on each call, so two marshals of the same object can show different times.
		if(serverTime != null)
		{
			return ISO8601Formatter.format(serverTime);
		}
		else
			try {
				return ISO8601Formatter.format(MXServer.getMXServer().getDate());
			} catch (RemoteException e) {
				NotifyConstants.INFORMER_LOGGER.error(e);
				return null;
			}
	}
	
	public void setServerTime(Date serverTime) {
		this.serverTime = serverTime;
	}
}
