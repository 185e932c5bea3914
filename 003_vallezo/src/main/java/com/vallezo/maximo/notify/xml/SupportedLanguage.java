/*
 * Describes one language as a language element whose text is the language name and whose code and
 * base attributes carry the code and the base-language flag, for example code EN, base true, text
 * English.
 */
package com.vallezo.maximo.notify.xml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "language", namespace = "http://www.vallezo.com/maximo/notify")
public class SupportedLanguage {
    private String langCode = null;
    private String langName = null;
    /**
     * Starts as false, but the constructor and setter accept null, which the sorting in
     * SupportedLanguages treats as false.
     */
    private Boolean isBaseLang = false;

    public SupportedLanguage() {
    }

    public SupportedLanguage(String langCode, String langName, Boolean isBaseLang) {
        this.langCode = langCode;
        this.langName = langName;
        this.isBaseLang = isBaseLang;
    }

    @XmlAttribute(name = "code")
    public String getLangCode() {
        return langCode;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    @XmlAttribute(name = "base")
    public Boolean isBaseLang() {
        return isBaseLang;
    }

    public void setBaseLang(Boolean baseLang) {
        isBaseLang = baseLang;
    }

    @XmlValue
    public String getLangName() {
        return langName;
    }

    public void setLangName(String langName) {
        this.langName = langName;
    }
}
