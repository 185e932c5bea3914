/*
 * Describes one available app version as a JAXB-bound XML element. It carries a numeric version, a
 * display name and a download URL, each written as its own child element in the notify namespace.
 * The no-argument constructor and the setters exist so JAXB can fill an instance when it reads
 * XML, and the three-argument constructor builds a complete instance in a single call.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Holds an available app version with its name and download URL.
 *
 */

@XmlRootElement(name="appversion", namespace="http://www.vallezo.com/maximo/notify")
public class AppVersion {
	
	private int version;
	private String versionname;
	private String url;
	
	public AppVersion() {}
	
	/**
	 * Arguments are stored as given, with no checks, so null strings stay null until they are
	 * marshalled.
	 */
	public AppVersion(int version, final String versionname, final String url) {
		this.version = version;
		this.versionname = versionname;
		this.url = url;
	}

	@XmlElement(name="version", namespace="http://www.vallezo.com/maximo/notify")
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}

	@XmlElement(name="versionname", namespace="http://www.vallezo.com/maximo/notify")
	public String getVersionname() {
		return versionname;
	}
	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	@XmlElement(name="url", namespace="http://www.vallezo.com/maximo/notify")
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
