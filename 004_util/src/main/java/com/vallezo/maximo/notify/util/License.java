/*
 * Holds a license's terms, maps them to and from namespaced XML through JAXB, and decides whether
 * the license can be used. getLicense parses XML into an instance, and toString writes one back
 * out with the optional comment placed ahead of the root element. isValid runs its checks in a
 * fixed order: the override key if one is present, otherwise the development and unlimited rules,
 * then the expiry date, then a digest comparison done by a hash generator picked for this license.
 * The override key comes from one static OverrideKeyAccessor shared by every instance, so it must
 * be set before isValid is called for an override to count.
 */
package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.notify.util.hash.AbstractLicenseHashGenerator;
import com.vallezo.maximo.notify.util.hash.LicenseHashGenerator;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;

/**
 * XML element order follows propOrder; version is written as an attribute, and applicationList and
 * comments are kept out of the XML.
 */
@XmlRootElement(name = "license", namespace = License.NAME_SPACE)
@XmlType(propOrder = {
		"userCount",
		"deviceCount",
		"expDate",
		"applications",
		"development",
		"licensee",
		"hash" }, namespace = License.NAME_SPACE)
public class License {
	public static final String PROP_INFORMER_OVERRIDE_KEY = "informer.license.override";
	// Namespace shared by the root and every child element; the version attribute is declared
	// without it.
	public static final String NAME_SPACE = "http://www.vallezo.com/maximo/notify";
	
	private List<String> applications = null;
	// The -1 defaults for users and devices, together with no expiry date, are what isValid treats
	// as an unlimited license and rejects.
	private int userCount = -1;
	private int deviceCount = -1;
	private Calendar expDate = null;
	private String development = null;
	private String hash = null;
	private String licensee = null;
	// A parsed license keeps 1 when the version attribute is absent; LicenseSigner.signLicense
	// sets 2.
	private int version = 1;
	// Set only by isValid, which clears it at the start of each call; read it after isValid
	// returns false.
	private String invalidReason = null;
	// Written out only as an XML comment by toString, never as an element.
	private String comments;
	// Static, so one accessor serves every License in the JVM; null means no override is ever
	// present.
	private static OverrideKeyAccessor overrideKeyAccessor = null;
	
	// Null, empty or whitespace-only input is rejected with a NullPointerException rather than a
	// parse error, and a new JAXBContext is built on every call.
	public static License getLicense(String xml) throws JAXBException {
		if (xml != null && !xml.trim().contentEquals("")) {
			JAXBContext jc = JAXBContext.newInstance(License.class);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            StringReader reader = new StringReader(xml);
            // Parse without DTDs or external entities
            XMLInputFactory xif = XMLInputFactory.newFactory();
            // Reading through a StAX reader with DTDs and external entities switched off keeps the
            // parser from loading outside content named in the XML.
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            try {
                return (License) unmarshaller.unmarshal(xif.createXMLStreamReader(reader));
            } catch (XMLStreamException e) {
                // Stream errors are wrapped so callers only have to handle JAXBException.
                throw new JAXBException(e);
            }
		}
		else throw new NullPointerException("Missing License");
	}

	public boolean isApplicationValid(String application){
		// Exact, case-sensitive match against the list; a license with no applications accepts
		// none.
		return this.applications != null && this.applications.contains(application);
	}

	@XmlElementWrapper(name = "applications", namespace = License.NAME_SPACE)
	@XmlElement(name = "application", namespace = License.NAME_SPACE)
	public List<String> getApplications() {
		return applications;
	}

	public void setApplications(List<String> applications){
		this.applications = applications;
	}

	public void addApplication(String application){
		// The list is created lazily, so a License built in code has no applications element until
		// the first add.
		if (this.applications == null) this.applications = new LinkedList<String>();
		this.applications.add(application);
	}

	@XmlElement( name = "usercount", namespace = License.NAME_SPACE )
	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount){
		this.userCount = userCount;
	}

	@XmlElement( name = "expires", namespace = License.NAME_SPACE )
	public Calendar getExpDate() {
		return this.expDate;
	}
	
	public LocalDate getExpDateAsLocalDate() {
		LocalDate rc = null;
		if (this.expDate != null) {
			// Converts in the calendar's own time zone, so the result is the date the calendar
			// shows rather than the date in the JVM default zone.
			rc = LocalDateTime.ofInstant(this.expDate.toInstant(), expDate.getTimeZone().toZoneId()).toLocalDate();
		}
		return rc;
	}
	
	public void setExpDate(Calendar expDate) {
		this.expDate = expDate;
	}
	
	public void setExpDate(Date expDate) {
		if (expDate == null) {
			this.expDate = null;
		}
		else {
			// The new calendar uses the default time zone, which is then the zone
			// getExpDateAsLocalDate converts in.
			Calendar c = Calendar.getInstance();
			c.setTime(expDate);
			this.expDate = c;
		}
	}

	@XmlElement(name = "development", namespace = License.NAME_SPACE)
	public String getDevelopment() {
		return development;
	}

	public boolean isForDevelopment() {
		// Null or any value other than true, ignoring case, counts as not for development.
		return (this.development != null && this.development.equalsIgnoreCase("true"));
	}

	public void setDevelopment(String development) {
		this.development = development;
	}

	public void setDevelopment(boolean development) {
		this.development = (development) ? "true" : "false";
	}

	@XmlElement(name = "hash", namespace = License.NAME_SPACE)
	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public boolean isValid() {
		// Cleared first so a reason from an earlier call is never left behind on success.
		this.invalidReason = null;
		boolean rc;
		LocalDate now = LocalDate.now();
		// Is the Override Present and Valid?
		if ( isOverridePresent() ) {
			if ( !isOverrideValid() ) {
				this.invalidReason = "The override key is invalid.";
				return false;
			}
		}
		// Check Development Flag
		else if (isForDevelopment())  {
			this.invalidReason = "Development licenses are no longer valid.";
			return false;
		}
		// Check for unlimited license
		else if (getExpDateAsLocalDate() == null && getDeviceCount() < 0 && getUserCount() < 0) { // Verify for unlimited
			this.invalidReason = "Unlimited licenses are no longer valid.";
			return false;
		}
		// Is license valid?
		if (getExpDateAsLocalDate() != null && this.getExpDateAsLocalDate().isBefore(now)) {
			this.invalidReason = "License has expired.";
			return false;
		}
		// Generate and compare digests
		try {
			// The digest recomputed from this license's fields must equal, byte for byte, the
			// digest recovered from the stored hash.
			LicenseHashGenerator hashGenerator = AbstractLicenseHashGenerator.newLicenseHashGenerator(this);
			byte[] calculatedDigest = hashGenerator.generateDigest(this);
			byte[] decryptedDigest = hashGenerator.decryptHash(this.getHash());
			rc = Arrays.equals(calculatedDigest, decryptedDigest);
			if (!rc) this.invalidReason = "The hash does not match.";
		} catch (Exception e) {
			this.invalidReason = e.getMessage();
			rc = false;
		}
		return rc;
	}
	
	// Only a non-null key counts as present.
	private boolean isOverridePresent() {
		// Accessor is assigned externally depending on how data is stored.
		return (overrideKeyAccessor != null && overrideKeyAccessor.getOverrideKey() != null);
	}
	
	// A key passes only when the digest recovered from it equals the override digest computed for
	// this license's current fields.
	private boolean isOverrideValid() {
		boolean rc;
		// The presence check is repeated so the method returns false instead of failing when no
		// accessor is set.
		if ( isOverridePresent() ) {
			String overrideKey= overrideKeyAccessor.getOverrideKey();
			LicenseHashGenerator hashGenerator = AbstractLicenseHashGenerator.newLicenseHashGenerator(this);
			byte[] calculatedOverrideDigest = hashGenerator.generateOverrideDigest(this);
			byte[] decryptedOverrideDigest = hashGenerator.decryptHash(overrideKey);
			rc = Arrays.equals(calculatedOverrideDigest, decryptedOverrideDigest);
		}
		else rc = false;
		return rc;
	}
	
	@Override
	public String toString(){
		String rc;
		try{
			// Marshals into a DOM first so a comment node can be inserted before the root element.
			JAXBContext jc = JAXBContext.newInstance(License.class);
			Marshaller marshaller = jc.createMarshaller();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.newDocument();
			marshaller.marshal(this, document);
			// Insert the comment
			if (this.comments != null) {
				// The surrounding spaces make the output read as <!-- text --> with a space on
				// each side.
				Comment comment = document.createComment(String.format(" %s ", this.comments));
				document.insertBefore(comment, document.getFirstChild());
			}
			StringWriter writer = new StringWriter();
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer t = tf.newTransformer();
			// Output is indented and marked standalone in the XML declaration.
			t.setOutputProperty(OutputKeys.STANDALONE, "yes");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(writer);
			t.transform(source, result);
			rc = writer.toString();
		}
		catch(JAXBException | ParserConfigurationException | TransformerException e){
			// Checked failures become unchecked, so toString throws instead of returning partial
			// XML.
			throw new RuntimeException(e);
		}
		return rc;
	}

	@XmlElement(name = "licensee", namespace = License.NAME_SPACE )
	public String getLicensee() {
		return licensee;
	}

	public void setLicensee(String licensee) {
		this.licensee = licensee;
	}

	@XmlTransient
	public String getApplicationList() {
		// Quotes each entry and joins them with commas and no spaces, for example A and B give
		// 'A','B'; a missing or empty list gives an empty string.
		if (this.applications == null || this.applications.size() == 0) return "";
		else if (this.applications.size() == 1) return "'" + this.applications.get(0) + "'";
		else{
			StringBuilder sb = new StringBuilder();
			int i = 0;
			for(String s:this.applications){
				if (i == 0) sb.append("'").append(s).append("'");
				else sb.append(",'").append(s).append("'");
				i++;
			}
			return sb.toString();
		}
	}

	@XmlElement(name = "devicecount", namespace = License.NAME_SPACE )
	public int getDeviceCount() {
		return deviceCount;
	}

	public void setDeviceCount(int deviceCount) {
		this.deviceCount = deviceCount;
	}

	@XmlAttribute(name = "version")
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getInvalidReason() {
		return this.invalidReason;
	}
	
	// Affects every License instance, so set it before calling isValid.
	public static void setOverrideKeyAccessor(OverrideKeyAccessor accessor) {
		overrideKeyAccessor = accessor;
	}
	
	public static OverrideKeyAccessor getOverrideKeyAccessor() {
		return overrideKeyAccessor;
	}
	
	@XmlTransient
	public String getComments() {
		return this.comments;
	}
	
	public void setComments(String comments) {
		this.comments = comments;
	}
}
