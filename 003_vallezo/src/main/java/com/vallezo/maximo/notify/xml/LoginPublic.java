/*
 * Login request body for JAXB, under a login root: an anonymous flag, a language code, compression
 * support and the client platform. The three-argument constructor sets all of these except
 * supportsCompression, which stays false unless setSupportsCompression is called.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "login", namespace = "http://www.vallezo.com/maximo/notify")
public class LoginPublic {

    /**
     * Written by constant name, so the platform element holds text such as IOS.
     */
    public enum Platform { ANDROID,  IOS, WINDOWS };
    
	private boolean anonymous = false;
	
	private String langCode = null;

	/**
	 * Defaults to false, so a request that leaves out the element is read as not supporting
	 * compression.
	 */
	private boolean supportsCompression = false;

	/**
	 * Null until it is set; in that case JAXB leaves the platform element out of the output.
	 */
	private Platform platform = null;

	public LoginPublic() {
	}

	public LoginPublic( boolean anonymous, String langCode, Platform platform) {
	    this.anonymous = anonymous;
	    this.langCode = langCode;
	    this.platform = platform;
	}
	
	@XmlElement(name = "anonymous", namespace = "http://www.vallezo.com/maximo/notify")
	public boolean isAnonymous() {
		return anonymous;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	@XmlElement(name = "langcode", namespace = "http://www.vallezo.com/maximo/notify")
	public String getLangCode() {
		return langCode;
	}

	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}

	@XmlElement(name = "supportscompression", namespace = "http://www.vallezo.com/maximo/notify")
	public boolean isSupportsCompression() {
		return supportsCompression;
	}

	public void setSupportsCompression(boolean supportsCompression) {
		this.supportsCompression = supportsCompression;
	}

	@XmlElement(name = "platform", namespace = "http://www.vallezo.com/maximo/notify")
    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }
}
