package com.vallezo.maximo.notify.xml;

import com.vallezo.maximo.notify.util.ISO8601Formatter;

import java.text.ParseException;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One instrument reading sent by a device: the key is an XML attribute, the value the element
 * text. The typed getters parse the text on each call.
 */
@XmlRootElement(name = "reading", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType(namespace = "http://www.vallezo.com/maximo/notify")
public class InstrumentReading {

	private String key = null;
	private String value = null;

	public InstrumentReading() {
	}

	@XmlAttribute(name = "key")
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@XmlValue
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Double getValueAsDouble() {
		return Double.valueOf(value.trim());
	}

	public Integer getValueAsInt() {
		return Integer.valueOf(value.trim());
	}

	/**
	 * The value is ISO 8601 text, as the rest of the protocol writes dates.
	 */
	public Date getValueAsDate() throws ParseException {
		return ISO8601Formatter.parse(value.trim());
	}
}
