/*
 * Turns a single Maximo record attribute into a name, type and text value for XML catalog
 * transfer. The constructor looks up the attribute's metadata, and the numeric type code from that
 * metadata chooses how the value is read and formatted and which CatalogType label it gets.
 * Numbers are formatted through a per-thread NumberFormat, dates through ISO8601Formatter, and
 * byte fields as Base64. If the attribute is null, the value stays null, and
 * CatalogObject.addAttribute then drops the attribute from the record.
 */
package com.vallezo.maximo.notify.xml;

import com.vallezo.maximo.notify.err.InformerException;
import com.vallezo.maximo.notify.util.ISO8601Formatter;
import com.vallezo.maximo.notify.util.MboUtilKt;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.codec.Base64;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import psdi.mbo.MboRemote;
import psdi.mbo.MboValueInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

@XmlRootElement(name = "attribute", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType(namespace = "http://www.vallezo.com/maximo/notify")
public class CatalogAttribute implements Serializable {
	
	private static final long serialVersionUID = -4299190048996482062L;
	/**
	 * NumberFormat is not thread-safe, so every thread lazily gets its own instance from
	 * getNumberFormat instead of sharing one static formatter.
	 */
	private static ThreadLocal<NumberFormat> threadLocalNumberFormat = new ThreadLocal<NumberFormat>();
	private String name = null;
	private String value = null;
	private String type = null;

	public CatalogAttribute() {
	}
	
	public CatalogAttribute(String attributeName, MboRemote obj, String langCode ) throws RemoteException, MXException {
		this.name = attributeName;
		// Returning early leaves both value and type null. Only the name is set, so
		// CatalogObject.addAttribute leaves this attribute out.
		if ( obj == null || obj.isNull(attributeName) ) return;
        final MboValueInfo valueInfo = MboUtilKt.getNaryMboValueInfo( obj.getName(), attributeName );
        // If no metadata is found for the object/attribute pair, the constructor fails with a
        // translated message. The message takes the attribute name and the object name as its two
        // arguments.
        if (valueInfo == null) {
            final String[] args = {attributeName, obj.getName()};
            throw new InformerException(MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("informer","invalidObjectAttribute").getMessage(args));
        }
        // Map the numeric Maximo attribute type code to a catalog type
        switch( valueInfo.getTypeAsInt() ) {
			case 0:
			case 1:
			case 2:
				this.value = obj.getString(attributeName);
				this.type = CatalogType.STRING.toString();
				break;
            case 3:
            case 4:
            case 5:
				if ( !obj.isNull(attributeName) ) {
					this.value = ISO8601Formatter.format(obj.getDate(attributeName));
				}
				this.type = CatalogType.DATETIME.toString();
				break;
            case 6:
				// Because grouping is turned off, 1234567 comes out as "1234567" and not
				// "1,234,567".
				this.value = getNumberFormat().format(Long.valueOf(obj.getLong(attributeName)));
				this.type = CatalogType.INTEGER.toString();
				break;
            case 7:
				this.value = getNumberFormat().format(
						Integer.valueOf(obj.getInt(attributeName)));
				this.type = CatalogType.INTEGER.toString();
				break;
            case 8:
				// The float is widened to a double before formatting, and at most four fraction
				// digits are kept, so 3.14159 becomes "3.1416".
				this.value = getNumberFormat().format(Double.valueOf(obj.getFloat(attributeName)));
				this.type = CatalogType.DECIMAL.toString();
				break;
            case 9:
			case 10:
			case 11:
				this.value = getNumberFormat().format(obj.getDouble(attributeName));
				this.type = CatalogType.DECIMAL.toString();
				break;
            case 12:
				// Booleans are written as the shared NotifyConstants.TRUE and FALSE strings, so
				// readers compare against those constants rather than against a language-specific
				// word.
				this.value = obj.getBoolean(attributeName) ? NotifyConstants.TRUE : NotifyConstants.FALSE;
				this.type = CatalogType.BOOLEAN.toString();
				break;
            case 18:
				// Raw bytes are Base64-encoded so that binary content can be carried as the
				// element's text value.
				this.value = Base64.encodeBase64String(obj
						.getBytes(attributeName));
				this.type = CatalogType.BLOB.toString();
				break;
            case 19:
				this.value = getNumberFormat().format(Long.valueOf(obj.getLong(attributeName)));
				this.type = CatalogType.INTEGER.toString();
				break;
			// Any type code not listed above, for example 13 through 17, falls back to the
			// attribute's string form and is labelled STRING.
			default:
				this.value = obj.getString(attributeName);
				this.type = CatalogType.STRING.toString();
				break;
		}
	}
	
	/**
	 * On its first use in a thread, the method builds and caches a US-locale formatter. The US
	 * locale makes the decimal separator always ".", grouping is off, and output is rounded to at
	 * most four fraction digits. For example, 1234.56789 becomes "1234.5679" and 2.5 stays "2.5".
	 */
	private static NumberFormat getNumberFormat() {
		NumberFormat nf = threadLocalNumberFormat.get();
		if ( nf == null ) {
			nf = NumberFormat.getInstance(Locale.US);
			nf.setGroupingUsed(false);
			nf.setMaximumFractionDigits(4);
			threadLocalNumberFormat.set(nf);
		}
		return nf;
	}

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlValue
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@XmlAttribute(name = "type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	@XmlRootElement(name = "catalogType", namespace = "http://www.vallezo.com/maximo/notify")
	@XmlType(namespace = "http://www.vallezo.com/maximo/notify")
	public enum CatalogType {
		STRING,
		DATETIME,
		INTEGER,
		DECIMAL,
		BLOB,
		BOOLEAN
	}

}
