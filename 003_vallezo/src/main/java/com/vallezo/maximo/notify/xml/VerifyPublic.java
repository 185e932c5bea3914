/*
 * Carries a verification request as a verify document with loginid, password and code elements,
 * each a plain string that stays null until set. JAXB builds it through the implicit no-argument
 * constructor and fills it through the setters.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="verify",namespace="http://www.vallezo.com/maximo/notify")
public class VerifyPublic {

	String loginid = null;	
	String password = null;
	String code = null;
	
	
    @XmlElement(name="code",namespace="http://www.vallezo.com/maximo/notify")
	public String getCode() {
		return code;
	}


	public void setCode(String code) {
		this.code = code;
	}

    @XmlElement(name="loginid",namespace="http://www.vallezo.com/maximo/notify")
	public String getLoginid() {
		return loginid;
	}

	public void setLoginid(String loginid) {
		this.loginid = loginid;
	}

    @XmlElement(name="password",namespace="http://www.vallezo.com/maximo/notify")
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
