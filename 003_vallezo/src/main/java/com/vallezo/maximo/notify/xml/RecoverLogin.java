/*
 * Holds the email address and phone number sent in a recoverpassword request, mapped to the email
 * and phone elements of the notify namespace.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="recoverpassword",namespace="http://www.vallezo.com/maximo/notify")
public class RecoverLogin {

	private String email = null;
	private String phoneNumber = null;


	public RecoverLogin(){

	}


	/**
	 * Either value may be null; JAXB leaves out an element whose getter returns null.
	 */
	public RecoverLogin(String email, String phoneNumber) {
		this.email = email;
		this.phoneNumber = phoneNumber;
	}

    @XmlElement(name="email",namespace="http://www.vallezo.com/maximo/notify")
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}

    @XmlElement(name="phone",namespace="http://www.vallezo.com/maximo/notify")
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}


} // end class
