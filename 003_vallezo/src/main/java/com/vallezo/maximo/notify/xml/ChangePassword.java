/*
 * Carries a password change request for a login id, with the current password and the new password
 * each written as a namespaced XML element. The empty constructor and the setters let JAXB fill an
 * instance when reading XML.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="changepassword", namespace="http://www.vallezo.com/maximo/notify")
public class ChangePassword {
	
	private String loginid;
	private String password;
	private String newPassword;
	
	public ChangePassword() {}

	/**
	 * The parameter order is loginid, then newPassword, then the current password. It differs from
	 * the field order, so callers must pass the new password before the current one.
	 */
	public ChangePassword(String loginid, String newPassword, String password) {
		this.loginid = loginid;
		this.newPassword = newPassword;
		this.password = password;
	}

	@XmlElement(name="loginid", namespace="http://www.vallezo.com/maximo/notify")
	public String getLoginid() {
		return loginid;
	}

	public void setLoginid(String loginid) {
		this.loginid = loginid;
	}

	@XmlElement(name="newpassword", namespace="http://www.vallezo.com/maximo/notify")
	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	@XmlElement(name="password", namespace="http://www.vallezo.com/maximo/notify")
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
