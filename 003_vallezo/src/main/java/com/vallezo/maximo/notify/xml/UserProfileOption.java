/*
 * Pairs a profile name with an option value, marshalled as an option element whose profile
 * attribute holds the profile and whose text holds the option. Outside code can only create it
 * with both values and cannot change them afterward; the private no-argument constructor lets JAXB
 * instantiate it.
 */
package com.vallezo.maximo.notify.xml;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name="option",namespace="http://www.vallezo.com/maximo/notify")
public class UserProfileOption {

	private String profile;
	private String option;
	
	private UserProfileOption(){
		
	}
	
	public UserProfileOption(String profile, String option){
		this.profile = profile;
		this.option = option;
	}

	@XmlAttribute(name="profile")
	public String getProfile() {
		return profile;
	}

	private void setProfile(String profile) {
		this.profile = profile;
	}

	@XmlValue
	public String getOption() {
		return option;
	}

	private void setOption(String option) {
		this.option = option;
	}

    @Override
    public boolean equals(Object obj) {
        // Two options are equal when profile and option both match; this instance needs both
        // values non-null, and any other type falls back to identity comparison.
        if (obj instanceof UserProfileOption) {
            if (this.profile == null || this.option == null) {
                return false;
            } else {
                return this.profile.equals(((UserProfileOption) obj).getProfile()) && this.option
                        .equals(((UserProfileOption) obj).getOption());
            }
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(profile, option);
    }
}// end UserProfileOption class
