/*
 * Answers an attach-document command. It echoes the caller's client id and reports the identifiers
 * and location of the stored attachment, all written as namespaced child elements through JAXB.
 * Callers either fill every value at once through the six-argument constructor, or start from the
 * empty constructor and use the setters, which is how JAXB fills an instance when reading XML. The
 * change date is held internally as a Date but is written to XML as a string.
 */
package com.vallezo.maximo.notify.xml;

import com.vallezo.maximo.notify.util.ISO8601Formatter;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "attachdocumentcommandresponse", namespace = "http://www.vallezo.com/maximo/notify")
public class AttachDocumentCommandResponse {

	private String clientid;
	private long doclinkid;
	private String weburl;
	private Date changedate;
	private long docinfoid;
	private String document;

	public AttachDocumentCommandResponse() {
	}

    /**
     * Arguments are stored as given; the Date is held by reference, not copied, so a later change
     * to that object shows up in the output.
     */
    public AttachDocumentCommandResponse(final String clientid,
                                         final long doclinkid,
                                         final String weburl,
                                         final Date changedate,
                                         final long docinfoid,
                                         final String document ) {
		this.clientid = clientid;
		this.doclinkid = doclinkid;
		this.weburl = weburl;
		this.changedate = changedate;
		this.docinfoid = docinfoid;
		this.document = document;
	}

    @XmlElement(name = "clientid", namespace = "http://www.vallezo.com/maximo/notify")
	public String getClientid() {
		return clientid;
	}

	public void setClientid(String clientid) {
		this.clientid = clientid;
	}

    @XmlElement(name = "doclinkid", namespace = "http://www.vallezo.com/maximo/notify")
	public long getDoclinkid() {
		return doclinkid;
	}

	public void setDoclinkid(long doclinkid) {
		this.doclinkid = doclinkid;
	}

    @XmlElement(name = "weburl", namespace = "http://www.vallezo.com/maximo/notify")
	public String getWeburl() {
		return weburl;
	}

	public void setWeburl(String weburl) {
		this.weburl = weburl;
	}

	/**
	 * The XML element value is whatever ISO8601Formatter.format makes of the stored Date. The
	 * getter therefore returns a String while the setter takes a Date, and the element is not a
	 * plain Date/String round trip.
	 */
	@XmlElement(name = "changedate", namespace = "http://www.vallezo.com/maximo/notify")
	public String getChangedate() {
		return ISO8601Formatter.format(changedate);
	}

	public void setChangedate(Date changedate) {
		this.changedate = changedate;
	}

	@XmlElement(name = "docinfoid", namespace = "http://www.vallezo.com/maximo/notify")
	public long getDocinfoid() {
		return docinfoid;
	}

	public void setDocinfoid(long docinfoid) {
		this.docinfoid = docinfoid;
	}

	@XmlElement(name = "document", namespace = "http://www.vallezo.com/maximo/notify")
	public String getDocument() {
		return document;
	}

	public void setDocument(String document) {
		this.document = document;
	}

}
