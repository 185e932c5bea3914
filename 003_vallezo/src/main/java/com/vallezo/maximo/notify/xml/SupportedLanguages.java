/*
 * Holds SupportedLanguage entries marshalled as repeated language elements under a languages root.
 * The setter orders the list so base languages come first and the rest follow by language code,
 * while the constructor stores the list unsorted.
 */
package com.vallezo.maximo.notify.xml;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "languages",namespace="http://www.vallezo.com/maximo/notify")
public class SupportedLanguages {

    private List<SupportedLanguage> languages;

    public SupportedLanguages() {

    }

    public SupportedLanguages(List<SupportedLanguage> languages){
        this.languages = languages;
    }

    @XmlElement(name="language",namespace="http://www.vallezo.com/maximo/notify")
    public List<SupportedLanguage> getLanguages() {
        return languages;
    }

    /**
     * Sorts the given list in place, so it must be modifiable, and then keeps that same list.
     */
    public void setLanguages(@NotNull List<SupportedLanguage> languages) {

        Collections.sort(languages, new Comparator<SupportedLanguage>() {
            @Override
            public int compare(SupportedLanguage o1, SupportedLanguage o2) {

                // sort by base language then langCode
                Boolean o1IsBaseLang = o1.isBaseLang() != null ? o1.isBaseLang() : false;
                String o1LangCode = o1.getLangCode() != null ? o1.getLangCode() : "";
                Boolean o2IsBaseLang = o2.isBaseLang() != null ? o2.isBaseLang() : false;
                String o2LangCode = o2.getLangCode() != null ? o2.getLangCode() : "";

                // Equal flags fall back to a string comparison of codes, with a null code counted
                // as empty; otherwise the reversed flag comparison puts true before false.
                // Example: DE not base, FR base, EN not base sorts to FR, DE, EN.
                if (o1IsBaseLang.equals(o2IsBaseLang)) {
                    return o1LangCode.compareTo(o2LangCode);
                }
                return o2IsBaseLang.compareTo(o1IsBaseLang);
            }
        });

        this.languages = languages;
    }

}
