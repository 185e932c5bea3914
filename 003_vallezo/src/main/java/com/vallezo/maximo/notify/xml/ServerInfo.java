/*
 * Describes the server in a serverinfo document: a version, an instance id, a Maximo version and a
 * status, each marshalled as its own element and each held as a plain string with a getter and
 * setter.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="serverinfo",namespace="http://www.vallezo.com/maximo/notify")
public class ServerInfo {
	
	
	private String version = null;	
	private String instanceID = null;	
	private String maximoVersion = null;	
	private String status = null;
	
	public ServerInfo() {
	}
	
	/**
	 * Sets only the version and instance id; the Maximo version and status stay null until their
	 * setters are called, and null properties are left out of the marshalled XML.
	 */
	public ServerInfo(String version, String instanceID) {
		this.version = version;
		this.instanceID = instanceID;
	}
	
	@XmlElement(name="version", namespace="http://www.vallezo.com/maximo/notify")
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
	@XmlElement(name="instanceid", namespace="http://www.vallezo.com/maximo/notify")
	public String getInstanceID() {
		return instanceID;
	}

	@XmlElement(name="maximoversion", namespace="http://www.vallezo.com/maximo/notify")
	public String getMaximoVersion() {
		return maximoVersion;
	}
	public void setMaximoVersion(String maximoVersion) {
		this.maximoVersion = maximoVersion;
	}
	
	public void setInstanceID(String instanceID) {
		this.instanceID = instanceID;
	}
	@XmlElement(name="status", namespace="http://www.vallezo.com/maximo/notify")
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

} // end server info class
