/*
 * Carries a user's profile as a userprofile document: person id, labor code, display name, default
 * and storeroom sites, language, locale, calendar type and time zone, plus lists of groups,
 * profile options and custom properties. The XmlType propOrder fixes the element order by property
 * name, so any new mapped property must be added there too, because JAXB rejects a propOrder that
 * leaves one out.
 */
package com.vallezo.maximo.notify.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userprofile",namespace="http://www.vallezo.com/maximo/notify")
@XmlType(propOrder={"personId", "laborCode", "displayName", "defSite", "storeSite", "language", "locale", "calendarType", "timezone", "groups", "options", "customProps"}, namespace="http://www.vallezo.com/maximo/notify")
public class UserProfile {
	private String displayName = null;
	private String personId = null;
	private String laborCode = null;
	private String defSite = null;
	private String storeSite = null;
    private String language = null;
    private String locale = null;
	private String calendarType = null;
	private String timezone = null;
	// The three lists start empty, so their wrapper elements are written even when nothing was
	// added; a list set to null drops its wrapper instead.
	private ArrayList<String> groups = new ArrayList<String>();
	private ArrayList<UserProfileOption> options = new ArrayList<UserProfileOption>();
	private ArrayList<UserProfileCustomProp> customProps = new ArrayList<>();
	
	public UserProfile(){
		
	}
	
	// Keeps the passed groups list by reference, so later changes to the caller's list show in
	// this profile; options and custom properties keep their empty defaults.
	public UserProfile(String displayName, String personId, String laborCode, ArrayList<String> groups  ){
		this.displayName = displayName;
		this.personId = personId;
		this.laborCode = laborCode; 
		this.groups = groups;
	}
	
	@XmlElement(name="displayname",namespace="http://www.vallezo.com/maximo/notify")
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	@XmlElement(name="personid",namespace="http://www.vallezo.com/maximo/notify")
	public String getPersonId() {
		return personId;
	}
	public void setPersonId(String personId) {
		this.personId = personId;
	}
	@XmlElement(name="laborcode",namespace="http://www.vallezo.com/maximo/notify")
	public String getLaborCode() {
		return laborCode;
	}
	public void setLaborCode(String laborCode) {
		this.laborCode = laborCode;
	}
	@XmlElement(name="defaultsite",namespace="http://www.vallezo.com/maximo/notify")
	public String getDefSite() {
		return defSite;
	}
	public void setDefSite(String defSite) {
		this.defSite = defSite;
	}
	@XmlElement(name="storeroomsite",namespace="http://www.vallezo.com/maximo/notify")
	public String getStoreSite() {
		return storeSite;
	}
	public void setStoreSite(String storeSite) {
		this.storeSite = storeSite;
	}
    // The element is named deflang while the property is language; propOrder must use the property
    // name.
    @XmlElement(name="deflang",namespace="http://www.vallezo.com/maximo/notify")
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    @XmlElement(name="deflocale",namespace="http://www.vallezo.com/maximo/notify")
    public String getLocale() { return locale; }
    public void setLocale(String locale) { this.locale = locale; }
    @XmlElement(name="calendartype",namespace="http://www.vallezo.com/maximo/notify")
	public String getCalendarType() {
		return calendarType;
	}
	public void setCalendarType(String calendarType) {
		this.calendarType = calendarType;
	}
    @XmlElement(name="deftimezone",namespace="http://www.vallezo.com/maximo/notify")
	public String getTimezone() {
		return timezone;
	}
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	// Each entry becomes a group element inside one groups wrapper.
	@XmlElementWrapper(name="groups",namespace="http://www.vallezo.com/maximo/notify")
	@XmlElement(name="group", namespace="http://www.vallezo.com/maximo/notify")
	public ArrayList<String> getGroups() {
		return groups;
	}
	
	public void setGroups(ArrayList<String> groups) {
		this.groups = groups;
	}
	// Each UserProfileOption becomes an option element whose profile attribute and text come from
	// that object.
	@XmlElementWrapper(name="options",namespace="http://www.vallezo.com/maximo/notify")
	@XmlElement(name="option",namespace="http://www.vallezo.com/maximo/notify")
	public ArrayList<UserProfileOption> getOptions() { return options; }
	public void setOptions(ArrayList<UserProfileOption> options) { this.options = options; }

	// One customprop element per UserProfileCustomProp, inside a customprops wrapper.
	@XmlElementWrapper(name="customprops",namespace="http://www.vallezo.com/maximo/notify")
	@XmlElement(name="customprop", namespace="http://www.vallezo.com/maximo/notify")
	public ArrayList<UserProfileCustomProp> getCustomProps() { return customProps; }
	// Stores the passed list itself; null removes the customprops wrapper from the output.
	public void setCustomProps(ArrayList<UserProfileCustomProp> customeProps) { this.customProps = customeProps; }
}// end UserProfile
