/*
 * Carries one push receipt as a JAXB receipt element: a tracking id plus the receipt date, held as
 * an ISO 8601 string. The Date constructor formats through ISO8601Formatter, and
 * getReceiptDateAsDate parses the text back through the same formatter.
 */
package com.vallezo.maximo.notify.xml;

import com.vallezo.maximo.notify.util.ISO8601Formatter;
import com.vallezo.maximo.notify.util.NotifyConstants;

import java.text.ParseException;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "receipt", namespace = "http://www.vallezo.com/maximo/notify")
public class ConfirmPushReceipt {
    
	private long trackingId;
	/**
	 * Kept as text so JAXB writes it exactly as stored; the Date view is worked out only when
	 * asked for.
	 */
	private String receiptDate;
	
	public ConfirmPushReceipt() {
	}
	
	public ConfirmPushReceipt(long trackingId, Date receiptDate) {
	    this.trackingId = trackingId;
	    this.receiptDate = ISO8601Formatter.format(receiptDate);
	}
	
	public ConfirmPushReceipt(long trackingId, String receiptDate) {
	    this.trackingId = trackingId;
	    this.receiptDate = receiptDate;
	}

	@XmlElement(name = "trackingId", namespace = "http://www.vallezo.com/maximo/notify")
	public long getTrackingId() {
		return trackingId;
	}

	public void setTrackingId(long trackingId) {
		this.trackingId = trackingId;
	}
	
	/**
	 * Returns null when no date is set or when the stored text cannot be parsed. A parse failure
	 * is logged, not rethrown, so callers must handle null in both cases.
	 */
	public Date getReceiptDateAsDate() {
	    if (receiptDate != null) {

	        try {
	            return ISO8601Formatter.parse( receiptDate );
	        } catch (ParseException e) {
	            NotifyConstants.INFORMER_LOGGER.error(e.getMessage(), e );
	        }
	    }
	    
	    return null;
	}

	@XmlElement(name = "receiptdate", namespace = "http://www.vallezo.com/maximo/notify")
	public String getReceiptDate() {
		return receiptDate;
	}

	public void setReceiptDate(String receiptDate) {
		this.receiptDate = receiptDate;
	}
}
