/*
 * Describes a domain: each NotificationDomainValue becomes a domainvalue element, and count is
 * written as an XML attribute on the domain root.
 */
package com.vallezo.maximo.notify.xml;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "domain", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType( propOrder = "values", namespace = "http://www.vallezo.com/maximo/notify" ) 
public class NotificationDomain {
	
	/**
	 * Changed only through setCount, because addValue leaves it alone. After three addValue calls
	 * it still reads 0 unless setCount(3) is called.
	 */
	private int count = 0;

	private List<NotificationDomainValue> values;

	public NotificationDomain() {
	}

	@XmlAttribute(name = "count") 
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@XmlElement(name = "domainvalue", namespace = "http://www.vallezo.com/maximo/notify")
	public List<NotificationDomainValue> getValues() {
		return values;
	}

	public void setValues(List<NotificationDomainValue> values) {
		this.values = values;
	}
	
	/**
	 * Creates the list on the first add, so an untouched domain marshals with no domainvalue
	 * elements.
	 */
	public void addValue(NotificationDomainValue value) {
		if (values == null)
			values = new LinkedList<NotificationDomainValue>();
		
		values.add(value);
	}
}
