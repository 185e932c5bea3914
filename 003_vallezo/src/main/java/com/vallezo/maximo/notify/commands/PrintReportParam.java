/*
 * Name/value pair bound to a <param> XML element. PrintReportCommand passes each one, in list
 * order, to the BIRT report as a named parameter.
 */
package com.vallezo.maximo.notify.commands;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "param", namespace = "http://www.vallezo.com/maximo/notify")
public class PrintReportParam {

	private String name;
	/**
	 * Passed to the report as a string, with no conversion here.
	 */
	private String value;
	
	@XmlElement(name = "name", namespace = "http://www.vallezo.com/maximo/notify")
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@XmlElement(name = "value", namespace = "http://www.vallezo.com/maximo/notify")
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
}
