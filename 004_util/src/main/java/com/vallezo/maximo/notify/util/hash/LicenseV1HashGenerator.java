/*
 * Computes version-1 license digests by copying license fields into a JAXB-annotated view,
 * marshalling it to formatted XML and taking SHA-1 of the resulting bytes. The XML text itself is
 * what gets hashed. Element names, namespace, propOrder, formatting and the date adapter therefore
 * together fix every V1 digest, and changing any of them breaks verification of existing V1
 * hashes. Signing, key handling and decryption come from the abstract base.
 */
package com.vallezo.maximo.notify.util.hash;

import com.vallezo.maximo.notify.util.License;

import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class LicenseV1HashGenerator extends AbstractLicenseHashGenerator {
	private static class CalendarAdapter extends XmlAdapter<String, Calendar> {
		/**
		 * The trailing X writes Z for a zero offset and an offset such as +02 otherwise, so the
		 * zone becomes part of the hashed text.
		 */
		private final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX";
		/* (non-Javadoc)
		 * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
		 */
		@Override
		public String marshal(Calendar dateTime) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT);
			// Formatting in the calendar's own zone keeps the stored local time and offset instead
			// of converting to the JVM default zone.
			dateFormat.setTimeZone(dateTime.getTimeZone());
			return dateFormat.format(dateTime.getTime());
		}
	
		/* (non-Javadoc)
		 * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
		 */
		@Override
		public Calendar unmarshal(String dateTime) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT);
			try {
				// The parsed instant is placed into a calendar in the JVM default zone, so the
				// original offset is not kept after unmarshalling.
				Calendar c = Calendar.getInstance();
				c.setTime(dateFormat.parse(dateTime));				
				return c;
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		}
	
	}

	@XmlRootElement(name="license", namespace = "http://www.vallezo.com/maximo/notify")
	@XmlType(propOrder={"userCount", "expDate", "applications", "development", "licensee", "hash"}, namespace = "http://www.vallezo.com/maximo/notify")
	private static class LicenseV1 {		
		@XmlElementWrapper(name="applications", namespace = "http://www.vallezo.com/maximo/notify")
		@XmlElement(name="application", namespace = "http://www.vallezo.com/maximo/notify")
		public List<String>applications = null;
		@XmlElement(name="usercount", namespace = "http://www.vallezo.com/maximo/notify")		
		public int userCount = -1;
		@XmlElement(name="expires", namespace = "http://www.vallezo.com/maximo/notify")
		@XmlJavaTypeAdapter(CalendarAdapter.class)
		public Calendar expDate = null;
		@XmlElement(name="development", namespace = "http://www.vallezo.com/maximo/notify")
		public String development = null;
		// The License constructor never sets this field, so it stays null and JAXB omits it. This
		// keeps a license's hash out of its own digest.
		@XmlElement(name="hash", namespace = "http://www.vallezo.com/maximo/notify")
		public String hash = null;
		@XmlElement(name="licensee", namespace = "http://www.vallezo.com/maximo/notify")
		public String licensee= null;
		
		// JAXB needs a no-arg constructor
		public LicenseV1() {}
		
		public LicenseV1(License license) {
			this.applications = license.getApplications();
			this.userCount = license.getUserCount();
			this.expDate = license.getExpDate();
			this.development = license.getDevelopment();
			this.licensee = license.getLicensee();			
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// A new JAXBContext is built on every call. Formatted output adds line breaks and
			// indentation, and these become part of the hashed bytes.
			try {
				JAXBContext jc = JAXBContext.newInstance(LicenseV1.class);
				Marshaller marshaller = jc.createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
				StringWriter writer = new StringWriter();
				marshaller.marshal(this, writer);
				return writer.toString();
			} catch (JAXBException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public LicenseV1HashGenerator() {
		// 20 is the SHA-1 output length in bytes.
		super(20);
	}

	@Override
	protected MessageDigest newMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {	
		// Requests SHA1 from BouncyCastle, which relies on the provider registered by the base
		// class.
		return MessageDigest.getInstance("SHA1", "BC");
	}

	@Override
	protected byte[] generateDigest(MessageDigest digest, License license) {
		LicenseV1 v1 = new LicenseV1(license);
		// getBytes uses the JVM default charset, so the bytes hashed for non-ASCII field values
		// depend on that setting.
		return digest.digest(v1.toString().getBytes());
	}
}
