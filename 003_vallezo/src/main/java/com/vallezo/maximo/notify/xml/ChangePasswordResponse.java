/*
 * Reports the result of a password change as a single responsecode element. The value is one of
 * the enum constants, written by default as the constant's name.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "changepasswordresponse", namespace="http://www.vallezo.com/maximo/notify")
public class ChangePasswordResponse {
	
	/**
	 * Only these two outcomes can be reported.
	 */
	public enum ResetResponse {
        SUCCESS,
        ERROR
	}
	
	private ResetResponse response;
	
	public ChangePasswordResponse() {}

	public ChangePasswordResponse(ResetResponse response ) {
		this.response = response;
	}

	@XmlElement(name="responsecode", namespace="http://www.vallezo.com/maximo/notify")
	public ResetResponse getResponse() {
		return response;
	}

	public void setResponse(ResetResponse response) {
		this.response = response;
	}

}
