/*
 * JAXB element `option` holding one option name and its description.
 */
package com.vallezo.maximo.notify.xml.export;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="option",namespace="http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = {"optionname","description"},namespace="http://www.vallezo.com/maximo/notify") 
public class NotifyOptionExport {
	private String optionname;
	private String description;
	
	// The no-argument constructor lets JAXB create instances when reading XML.
	public NotifyOptionExport() {
		
	}
	
	public NotifyOptionExport(String optionname, String description) {
		this.optionname = optionname;
		this.description = description;
	}

	@XmlElement(name="optionname",namespace="http://www.vallezo.com/maximo/notify")
	public String getOptionname() {
		return optionname;
	}
	public void setOptionname(String optionname) {
		this.optionname = optionname;
	}
	@XmlElement(name="description",namespace="http://www.vallezo.com/maximo/notify")
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	

}
