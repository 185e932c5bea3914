/*
 * Login reply for JAXB, under a loginresponse root: a result code, an optional message, a session
 * id, an expiry and the server time. Dates are held as Date values but reach the XML only as ISO
 * 8601 strings built by ISO8601Formatter. That is why the XML-facing date getters return String
 * while their setters take Date.
 */
package com.vallezo.maximo.notify.xml;

import com.vallezo.maximo.notify.util.ISO8601Formatter;
import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import psdi.server.MXServer;

@XmlRootElement(name = "loginresponse", namespace = "http://www.vallezo.com/maximo/notify")
public class LoginPublicResponse {
	
	/**
	 * Written by constant name in the responsecode element, for example INVALID_CREDENTIALS.
	 */
	public enum LoginResponse { SUCCESS, INVALID_CREDENTIALS, ERROR, ADMIN_MODE }

	private LoginResponse response;
	
	private String responseMessage;

	private String sessionId = null;
	
	private Date expires = null;
	
	private Date serverTime = null;
	
	public LoginPublicResponse() {
	}

    /**
     * Leaves responseMessage null, so no message element is written.
     */
    public LoginPublicResponse( LoginResponse response, String sessionId ) {
        this( response, sessionId, null );
    }
	
	public LoginPublicResponse( LoginResponse response, String sessionId, String responseMessage ) {
		this.response = response;
		this.sessionId = sessionId;
		this.responseMessage = responseMessage;
	}

	@XmlElement(name = "responsecode", namespace = "http://www.vallezo.com/maximo/notify")
	public LoginResponse getResponse() {
		return response;
	}

	public void setResponse(LoginResponse response) {
		this.response = response;
	}
	
	@XmlElement(name = "sessionid", namespace = "http://www.vallezo.com/maximo/notify")
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@XmlElement(name = "message", namespace = "http://www.vallezo.com/maximo/notify")
	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	/**
	 * Returns null when no expiry is set, which leaves the expires element out.
	 */
	@XmlElement(name = "expires", namespace = "http://www.vallezo.com/maximo/notify")
	public String getExpires() {
		if (expires != null) {
		    return ISO8601Formatter.format(expires);
		}

		return null;
	}

	public void setExpires(Date expires) {
		this.expires = expires;
	}

	@XmlElement(name = "servertime", namespace = "http://www.vallezo.com/maximo/notify")
	public String getServerTime() {
	    if (serverTime != null) {
	        return ISO8601Formatter.format(serverTime);
	    }

	    // No explicit time set: fall back to the Maximo server's current time
		try {
			// The clock is read at the moment of marshalling. An instance without serverTime
			// therefore reports the server time of each marshal, not the time the object was
			// created.
			return ISO8601Formatter.format(MXServer.getMXServer().getDate());
		} catch (RemoteException e) {
			// The RemoteException is only logged. The method then returns null, and the servertime
			// element is omitted.
			NotifyConstants.INFORMER_LOGGER.error(e);
		}

		return null;
	}

	public void setServerTime(Date serverTime) {
		this.serverTime = serverTime;
	}
}
