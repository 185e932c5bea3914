/*
 * Holds optional login extras under an extras root: notification names, language code, catalog
 * types, login type and a free-form extra string. JAXB binds the private fields directly through
 * their @XmlElement annotations. Each getter is marked @XmlTransient, so every value is mapped
 * once, from its field, and not a second time as a property.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "extras", namespace = "http://www.vallezo.com/maximo/notify")
public class LoginExtras {

    /**
     * Each name is written as its own repeated notification element. The empty-array default means
     * getNotificationNames returns a non-null array until a setter passes null; catalogTypes
     * follows the same rule.
     */
    @XmlElement(name = "notification", namespace = "http://www.vallezo.com/maximo/notify")
    private String[] notificationNames = new String[0];

    /**
     * Mapped as langCode, which differs in case from the langcode element used by LoginPublic. XML
     * element names are case-sensitive, so the two do not match.
     */
    @XmlElement(name = "langCode", namespace = "http://www.vallezo.com/maximo/notify")
    private String langCode = null;
    
    @XmlElement(name = "catalogtype", namespace = "http://www.vallezo.com/maximo/notify")
    private String[] catalogTypes = new String[0];
    
    @XmlElement(name = "logintype", namespace = "http://www.vallezo.com/maximo/notify")
    private String loginType = null;
    
    @XmlTransient
    public String[] getNotificationNames() {
        return notificationNames;
    }
    
    public void setNotificationNames(String[] notificationName) {
        this.notificationNames = notificationName;
    }

    @XmlTransient
    public String getLangCode() {
        return langCode;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    @XmlTransient
    public String[] getCatalogTypes() {
        return catalogTypes;
    }

    public void setCatalogTypes(String[] catalogTypes) {
        this.catalogTypes = catalogTypes;
    }

    @XmlTransient
    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }
    
    /**
     * Declared after the methods, but mapped like the other fields because the annotation sits on
     * the field.
     */
    @XmlElement(name = "extra", namespace = "http://www.vallezo.com/maximo/notify")
    private String extra  = null;

    @XmlTransient
    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
