/*
 * Represents one server request, with its type as the type attribute and its date as a requestdate
 * element. The date is stored as text, so it is formatted once when set rather than on each read.
 */
package com.vallezo.maximo.notify.xml;

import com.vallezo.maximo.notify.util.ISO8601Formatter;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="serverrequest",namespace="http://www.vallezo.com/maximo/notify")
public class ServerRequest {
	
	String type = null;
	String requestDate = null;

	public ServerRequest(){
		
	}
	
	public ServerRequest(String type, Date requestDate){
		this.type = type;
		this.requestDate = ISO8601Formatter.format(requestDate);
	}

	@XmlAttribute(name="type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

    @XmlElement(name="requestdate",namespace="http://www.vallezo.com/maximo/notify")
	public String getRequestDate() {
		return requestDate;
	}

	public void setRequestDate(Date requestDate) {
		this.requestDate = ISO8601Formatter.format(requestDate);
	}

    /**
     * Stores the text as given, with no formatting or checking, so callers must pass it already
     * formatted; the Date overload and the constructor both format through ISO8601Formatter.
     */
    public void setRequestDate(String requestDate) {
		this.requestDate = requestDate;
	}
}// end ServerRequest class
