/*
 * Answers a verification request with a verifyresponse document holding a password, a response
 * code and a message.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="verifyresponse", namespace="http://www.vallezo.com/maximo/notify")
public class VerifyPublicResponse {
	
	/**
	 * The three outcomes the response can report, written by constant name in the responsecode
	 * element, for example FAIL.
	 */
	public enum VerifyResponse { SUCCESS, FAIL, ADMIN_MODE };

    private String password;
	private VerifyResponse response;
	private String responseMessage;


	@XmlElement(name="password", namespace="http://www.vallezo.com/maximo/notify")
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@XmlElement(name="responsecode", namespace="http://www.vallezo.com/maximo/notify")
	public VerifyResponse getResponse() {
		return response;
	}

	public void setResponse(VerifyResponse response) {
		this.response = response;
	}

	@XmlElement(name="message", namespace="http://www.vallezo.com/maximo/notify")
	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}
	
	
	
}
